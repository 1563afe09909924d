/*
 * Turns a stored endpoint config into an HTTP request, executes it and parses a successful reply
 * as JSON. Custom headers are applied first, so they win over the API key and the default
 * Content-Type. Failed statuses become QuotaHttpException, with a delay derived from Retry-After.
 */
package com.valtevio.android.data.network

import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.model.EndpointHttpMethod
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class QuotaApiClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    },
) {
    // Runs on the IO dispatcher; a bad URL throws IllegalArgumentException, while a failed status
    // or a non-JSON reply throws IllegalStateException.
    suspend fun fetchJson(endpoint: EndpointConfigEntity): JsonElement = withContext(Dispatchers.IO) {
        val url = endpoint.url.toHttpUrlOrNull() ?: throw IllegalArgumentException("查询入口 URL 无效。")
        val requestBuilder = Request.Builder()
            .url(url)

        HeaderParser.parse(endpoint.headersText).forEach { (name, value) ->
            requestBuilder.header(name, value)
        }

        // Building the request here only reveals whether the custom headers already set
        // Authorization; if they did, the API key is skipped.
        if (endpoint.apiKey.isNotBlank() && requestBuilder.build().header("Authorization") == null) {
            requestBuilder.header("Authorization", "Bearer ${endpoint.apiKey.trim()}")
        }

        when (EndpointHttpMethod.from(endpoint.httpMethod)) {
            EndpointHttpMethod.GET -> requestBuilder.get()
            EndpointHttpMethod.POST -> {
                val body = endpoint.bodyTemplate.trim()
                if (body.isEmpty()) {
                    // POST needs a body, so an empty template still sends a zero-length one.
                    requestBuilder.post(ByteArray(0).toRequestBody())
                } else {
                    // The default Content-Type is added only when the custom headers set none.
                    if (requestBuilder.build().header("Content-Type") == null) {
                        requestBuilder.header("Content-Type", "application/json; charset=utf-8")
                    }
                    requestBuilder.post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                }
            }
        }

        client.newCall(requestBuilder.build()).execute().use { response ->
            val body = response.body.string()
            // The body is read before the status check so an error reply's text reaches the
            // exception.
            if (!response.isSuccessful) {
                throw QuotaHttpException(response.code, body, response.retryAfterSeconds())
            }
            // An empty reply fails the same way as unparseable text.
            if (body.isBlank()) throw IllegalStateException("返回内容不是有效 JSON。")
            try {
                json.parseToJsonElement(body)
            } catch (_: Throwable) {
                throw IllegalStateException("返回内容不是有效 JSON。")
            }
        }
    }

    // Retry-After is either a number of seconds or an RFC 1123 date.
    private fun Response.retryAfterSeconds(): Long? {
        val retryAfter = header("Retry-After")?.trim().orEmpty()
        // Without a usable Retry-After, only 429 gets the 300-second default; other statuses get
        // null.
        if (retryAfter.isEmpty()) return if (code == 429) DEFAULT_RATE_LIMIT_BACKOFF_SECONDS else null
        // Numeric values are floored at 1, so "0" or "-5" yields 1.
        retryAfter.toLongOrNull()?.let { seconds -> return seconds.coerceAtLeast(1L) }

        val retryAt = runCatching {
            ZonedDateTime.parse(retryAfter, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
        }.getOrNull() ?: return if (code == 429) DEFAULT_RATE_LIMIT_BACKOFF_SECONDS else null

        // Remaining time is truncated to whole seconds: a date 90.9 s ahead gives 90, and a past
        // date gives 1.
        return ((retryAt.toEpochMilli() - System.currentTimeMillis()) / 1000L).coerceAtLeast(1L)
    }
    private companion object{
        const val DEFAULT_RATE_LIMIT_BACKOFF_SECONDS = 300L
    }
}

/*
 * Sends GET requests to a console's JSON API on the IO dispatcher and returns the parsed response
 * tree. Each public fetch method picks a fixed path and a session, then calls fetchJson. fetchJson
 * rebuilds the URL from the endpoint, adds whatever credentials the session holds, and parses the
 * body. A non-2xx reply becomes a QuotaHttpException that carries the body and a retry delay taken
 * from the Retry-After header.
 */
package com.valtevio.android.data.network

import com.valtevio.android.data.local.EndpointConfigEntity
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The default client caps the whole call, the connect and each read at 20 seconds, so a stalled
 * console fails instead of hanging.
 */
class NewApiConsoleClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json {
        /**
         * Unknown keys and loosely formatted JSON are accepted, so extra fields in the reply do
         * not fail parsing.
         */
        ignoreUnknownKeys = true
        isLenient = true
    }
) {

    suspend fun fetchSelf(
        endpoint: EndpointConfigEntity,
        session: NewApiConsoleSession
    ): JsonElement = fetchJson(endpoint, "/api/user/self", session)

    // Uses a default-constructed session, so only credentials that default provides are sent.
    suspend fun fetchStatus(endpoint: EndpointConfigEntity): JsonElement =
        fetchJson(endpoint, "/api/status", NewApiConsoleSession())

    suspend fun fetchUserToken(
        endpoint: EndpointConfigEntity,
        cookie: String?
    ): String? {
        val response = fetchJson(
            endpoint = endpoint,
            path = "/api/user/token",
            session = NewApiConsoleSession(cookie = cookie)
        )
        val data = (response as? JsonObject)?.get("data")
        // A missing, non-string-like or blank "data" value yields null rather than an error.
        return (data as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    }

    private suspend fun fetchJson(
        endpoint: EndpointConfigEntity,
        path: String,
        session: NewApiConsoleSession
    ): JsonElement = withContext(Dispatchers.IO) {
        // A blank baseUrl falls back to url.
        val baseUrl = (endpoint.baseUrl.ifBlank { endpoint.url })
            .toHttpUrlOrNull()
            ?: throw IllegalArgumentException("控制台 URL 无效。")
        val requestUrl = baseUrl.newBuilder()
            .encodedPath(path)
            .query(null)
            .fragment(null)
            .build()

        val request = Request.Builder()
            .url(requestUrl)
            .get()
            .header("Accept", "application/json")
            .apply {
                // Each credential header is added only when its session value is non-blank.
                session.cookie.takeUnless { it.isNullOrBlank() }?.let { header("Cookie", it) }
                session.userToken.takeUnless { it.isNullOrBlank() }
                    ?.let { header("Authorization", "Bearer $it") }
                session.userId.takeUnless { it.isNullOrBlank() }?.let { header("New-Api-User", it) }
            }
            .build()

        // execute blocks the thread, which is why this runs under Dispatchers.IO; use closes the
        // response.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body.string()
            if (!response.isSuccessful) {
                throw QuotaHttpException(
                    statusCode = response.code,
                    body = responseBody,
                    retryAfterSeconds = retryAfterSeconds(response)
                )
            }
            if (responseBody.isBlank()) error("真实额度接口返回空内容。")
            try {
                json.parseToJsonElement(responseBody)
            } catch (_: Throwable) {
                error("真实额度接口返回内容不是有效 JSON。")
            }
        }
    }

    // Retry-After may hold seconds or an HTTP date; a 429 without a usable value falls back to the default backoff.
    private fun retryAfterSeconds(response: Response): Long? {
        val header = response.header("Retry-After")?.trim().orEmpty()
        // A non-429 reply without the header gets null, meaning no delay is suggested.
        if (header.isEmpty()) return if (response.code == 429) DEFAULT_RATE_LIMIT_BACKOFF_SECONDS else null

        // A value of "0" or "-5" is raised to 1.
        header.toLongOrNull()?.let { return it.coerceAtLeast(1L) }

        val retryDate = runCatching {
            ZonedDateTime.parse(
                header,
                DateTimeFormatter.RFC_1123_DATE_TIME
            ).toInstant()
        }.getOrNull() ?: return if (response.code == 429) DEFAULT_RATE_LIMIT_BACKOFF_SECONDS else null

        // A date 90.5 s ahead gives 90, and a past date gives a negative number that is raised to
        // 1.
        val seconds = (retryDate.toEpochMilli() - System.currentTimeMillis()) / 1000
        return seconds.coerceAtLeast(1L)
    }

    private companion object {
        const val DEFAULT_RATE_LIMIT_BACKOFF_SECONDS = 300L
    }
}

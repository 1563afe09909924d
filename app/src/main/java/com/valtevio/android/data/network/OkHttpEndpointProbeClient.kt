/*
 * Performs one GET against a caller-supplied URL and returns the raw status, body and headers as a
 * ProbeResponse without judging success; the blocking call runs on the IO dispatcher.
 */
package com.valtevio.android.data.network

import com.valtevio.android.data.model.EndpointProbeClient
import com.valtevio.android.data.model.ProbeResponse
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpEndpointProbeClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(12, TimeUnit.SECONDS)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build(),
) : EndpointProbeClient {
    override suspend fun get(url: String, apiKey: String): ProbeResponse = withContext(Dispatchers.IO) {
        // An unparseable URL fails here, before any network work.
        val httpUrl = url.toHttpUrlOrNull() ?: throw IllegalArgumentException("查询入口 URL 无效。")
        val key = apiKey.trim()
        val request = Request.Builder()
            .url(httpUrl)
            .get()
            .header("Accept", "application/json")
            .apply {
                // A key that is blank after trimming adds no auth headers; otherwise the same key
                // is sent both as a Bearer token and as X-API-Key.
                if (key.isNotBlank()) {
                    header("Authorization", "Bearer $key")
                    header("X-API-Key", key)
                }
            }
            .build()

        // Non-2xx replies are returned, not thrown; repeated header values are joined with commas
        // into one string.
        client.newCall(request).execute().use { response ->
            ProbeResponse(
                statusCode = response.code,
                body = response.body.string(),
                headers = response.headers.toMultimap().mapValues { it.value.joinToString(",") },
            )
        }
    }
}

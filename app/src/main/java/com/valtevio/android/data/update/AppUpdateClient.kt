/*
 * Downloads an update manifest with a blocking GET on the IO dispatcher and passes the body to
 * parseUpdateManifest; a non-2xx status raises IOException instead.
 */
package com.valtevio.android.data.update

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AppUpdateClient(
    private val httpClient: OkHttpClient = OkHttpClient(),
) {
    suspend fun fetchManifest(updateUrl: String): AppUpdateManifest = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(updateUrl)
            .get()
            .build()
        // use closes the response even when the status check throws or parsing fails.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("更新检查失败：HTTP ${response.code}")
            }
            parseUpdateManifest(response.body.string())
        }
    }
}

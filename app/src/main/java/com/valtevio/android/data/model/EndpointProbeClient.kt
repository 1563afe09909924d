/*
 * Abstracts a GET request that takes a URL and an API key and yields a ProbeResponse.
 */
package com.valtevio.android.data.model

interface EndpointProbeClient {
    suspend fun get(url: String, apiKey: String): ProbeResponse
}

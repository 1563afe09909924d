/*
 * Recognizes local-token quota endpoints by comparing the parsed URL's encoded path exactly
 * against one route.
 */
package com.valtevio.android.data.model

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object EndpointSemantics {
    /**
     * A URL that fails to parse yields null before the comparison, so the result is false.
     */
    fun isLocalTokenQuotaEndpoint(url: String): Boolean = url
        .toHttpUrlOrNull()
        ?.encodedPath
        ?.trimEnd(*charArrayOf()) == "/api/usage/token"
}

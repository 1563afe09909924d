/*
 * Authentication modes; from matches names case-sensitively, mapping null or unknown values to
 * API_KEY.
 */
package com.valtevio.android.data.model

enum class EndpointAuthMode {
    API_KEY,
    WEBVIEW_COOKIE,
    USER_ACCESS_TOKEN;

    companion object {
        fun from(rawValue: String?): EndpointAuthMode =
            entries.firstOrNull { it.name == rawValue } ?: API_KEY
    }
}

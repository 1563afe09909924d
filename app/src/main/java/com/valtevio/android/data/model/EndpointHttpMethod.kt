/*
 * Parses a stored HTTP method name regardless of letter case, and falls back to GET for any
 * unrecognized value.
 */
package com.valtevio.android.data.model

enum class EndpointHttpMethod {
    GET,
    POST;

    companion object {
        fun from(rawValue: String): EndpointHttpMethod =
            values().firstOrNull { it.name == rawValue.uppercase() } ?: GET
    }
}

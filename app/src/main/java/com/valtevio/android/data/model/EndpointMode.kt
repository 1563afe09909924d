/*
 * Maps a stored name to an endpoint mode by exact, case-sensitive match, and defaults to
 * LOCAL_TOKEN_QUOTA.
 */
package com.valtevio.android.data.model

enum class EndpointMode {
    LOCAL_TOKEN_QUOTA,
    CONSOLE_REAL_QUOTA;

    companion object {
        fun from(rawValue: String): EndpointMode =
            values().firstOrNull { it.name == rawValue } ?: LOCAL_TOKEN_QUOTA
    }
}

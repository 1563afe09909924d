/*
 * Maps a stored name to a platform type by exact, case-sensitive match, and defaults to GENERIC.
 */
package com.valtevio.android.data.model

enum class EndpointPlatformType {
    GENERIC,
    NEW_API;

    companion object {
        fun from(rawValue: String): EndpointPlatformType =
            values().firstOrNull { it.name == rawValue } ?: GENERIC
    }
}

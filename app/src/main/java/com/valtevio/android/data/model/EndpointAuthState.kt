/*
 * Authentication states; from matches names case-sensitively, mapping null or unknown values to
 * NONE.
 */
package com.valtevio.android.data.model

enum class EndpointAuthState {
    NONE,
    REQUIRED,
    READY,
    EXPIRED;

    companion object {
        fun from(rawValue: String?): EndpointAuthState =
            entries.firstOrNull { it.name == rawValue } ?: NONE
    }
}

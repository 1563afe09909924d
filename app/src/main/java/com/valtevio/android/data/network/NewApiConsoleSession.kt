/*
 * Immutable value of three nullable strings (cookie, userToken, userId), each defaulting to null,
 * so callers can build it from any subset.
 */
package com.valtevio.android.data.network

data class NewApiConsoleSession(
    val cookie: String? = null,
    val userToken: String? = null,
    val userId: String? = null,
)

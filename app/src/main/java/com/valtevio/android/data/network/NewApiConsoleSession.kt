package com.valtevio.android.data.network

data class NewApiConsoleSession(
    val cookie: String? = null,
    val userToken: String? = null,
    val userId: String? = null,
) {
    /**
     * Builds a session without a userId, same as leaving it to the primary default.
     */
    constructor(cookie: String?, userToken: String?) : this(cookie, userToken, null)
}

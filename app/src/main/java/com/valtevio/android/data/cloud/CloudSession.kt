/*
 * Signed-in cloud account: access token, token type, user identity and creation time.
 */
package com.valtevio.android.data.cloud

data class CloudSession(
    val accessToken: String,
    val tokenType: String,
    val userId: String,
    val username: String,
    val createdAtEpochMillis: Long
)

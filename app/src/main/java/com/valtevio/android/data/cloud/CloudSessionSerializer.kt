/*
 * Converts a CloudSession to and from a flat string map, the shape CloudSessionStore keeps in
 * preferences, with the creation time written as a decimal string.
 */
package com.valtevio.android.data.cloud

object CloudSessionSerializer {
    const val KEY_ACCESS_TOKEN = "accessToken"
    const val KEY_TOKEN_TYPE = "tokenType"
    const val KEY_USER_ID = "userId"
    const val KEY_USERNAME = "username"
    const val KEY_CREATED_AT = "createdAtEpochMillis"

    fun toMap(session: CloudSession): Map<String, String> = mapOf(
        KEY_ACCESS_TOKEN to session.accessToken,
        KEY_TOKEN_TYPE to session.tokenType,
        KEY_USER_ID to session.userId,
        KEY_USERNAME to session.username,
        KEY_CREATED_AT to session.createdAtEpochMillis.toString()
    )

    /**
     * Returns null rather than a partial session if any field is missing or blank, so a
     * half-written or cleared store loads as signed out.
     */
    fun fromMap(values: Map<String, String?>): CloudSession? {
        val accessToken = values[KEY_ACCESS_TOKEN]?.takeIf { it.isNotBlank() } ?: return null
        val tokenType = values[KEY_TOKEN_TYPE]?.takeIf { it.isNotBlank() } ?: return null
        val userId = values[KEY_USER_ID]?.takeIf { it.isNotBlank() } ?: return null
        val username = values[KEY_USERNAME]?.takeIf { it.isNotBlank() } ?: return null
        // A timestamp that does not parse, such as "abc" or "", also gives null.
        val createdAt = values[KEY_CREATED_AT]?.toLongOrNull() ?: return null
        return CloudSession(
            accessToken = accessToken,
            tokenType = tokenType,
            userId = userId,
            username = username,
            createdAtEpochMillis = createdAt
        )
    }
}

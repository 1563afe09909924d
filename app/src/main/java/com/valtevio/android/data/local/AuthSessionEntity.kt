/*
 * Room entity holding one auth-session row per endpoint, keyed by endpointId, so a REPLACE insert
 * overwrites that endpoint's earlier session.
 */
package com.valtevio.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "auth_session")
data class AuthSessionEntity(
    @PrimaryKey
    val endpointId: String,
    val sessionType: String,
    val lastValidatedAtEpochMillis: Long?,
    val expiresAtEpochMillis: Long?,
    val hasCookie: Boolean,
    val hasUserToken: Boolean,
    val lastErrorMessage: String
)

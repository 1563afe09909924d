/*
 * Persists the single current cloud session in its own encrypted preferences file and mirrors it
 * in a StateFlow, so observers see sign-in and sign-out without reading storage again. The flow is
 * seeded from storage once, at construction; save and clear each change storage first and then the
 * flow. The preference keys are literals that must equal CloudSessionSerializer's key constants,
 * because save reads the serializer's map by them and load hands them straight to fromMap.
 */
package com.valtevio.android.data.cloud

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CloudSessionStore(context: Context) {
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        "quota-monitor-cloud-session",
        MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Must stay below preferences: initializers run in declaration order, so load() would
     * otherwise find preferences not yet set.
     */
    private val mutableSession = MutableStateFlow(load())
    val session: StateFlow<CloudSession?> = mutableSession.asStateFlow()

    fun save(session: CloudSession) {
        val values = CloudSessionSerializer.toMap(session)
        preferences.edit()
            .putString("accessToken", values["accessToken"])
            .putString("tokenType", values["tokenType"])
            .putString("userId", values["userId"])
            .putString("username", values["username"])
            .putString("createdAtEpochMillis", values["createdAtEpochMillis"])
            .apply()
        // The flow changes at once, while apply() may still be writing to disk.
        mutableSession.value = session
    }

    fun clear() {
        preferences.edit()
            .remove("accessToken")
            .remove("tokenType")
            .remove("userId")
            .remove("username")
            .remove("createdAtEpochMillis")
            .apply()
        // Collectors receive null, meaning signed out.
        mutableSession.value = null
    }

    /**
     * Reads the in-memory value, never preferences.
     */
    fun current(): CloudSession? = mutableSession.value

    /**
     * A missing or unparsable field makes the whole result null.
     */
    private fun load(): CloudSession? =
        CloudSessionSerializer.fromMap(
            mapOf(
                "accessToken" to preferences.getString("accessToken", null),
                "tokenType" to preferences.getString("tokenType", null),
                "userId" to preferences.getString("userId", null),
                "username" to preferences.getString("username", null),
                "createdAtEpochMillis" to preferences.getString("createdAtEpochMillis", null)
            )
        )
}

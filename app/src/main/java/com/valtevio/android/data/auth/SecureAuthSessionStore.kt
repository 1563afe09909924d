/*
 * Stores per-endpoint login credentials (a cookie, a user token and a user id) in an encrypted
 * preferences file, each under a key built from the endpoint id plus a fixed suffix. Save methods
 * write each value on its own through apply(). Getters return null for both missing and blank
 * values, so storing an empty string acts like storing nothing. clear drops all three entries of
 * one endpoint together and leaves other endpoints untouched.
 */
package com.valtevio.android.data.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureAuthSessionStore(context: Context) {
    /**
     * The SIV key scheme encrypts preference names deterministically, so the same key name always
     * finds the same entry; values use GCM under a master key held by the Android Keystore.
     */
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        "quota-monitor-auth-session",
        MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun saveCookie(endpointId: String, cookie: String) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // following getCookie already sees the value.
        preferences.edit().putString(cookieKey(endpointId), cookie).apply()
    }

    fun getCookie(endpointId: String): String? {
        return preferences.getString(cookieKey(endpointId), null)
            ?.takeIf { it.isNotBlank() }
    }

    fun saveUserToken(endpointId: String, token: String) {
        preferences.edit().putString(userTokenKey(endpointId), token).apply()
    }

    fun getUserToken(endpointId: String): String? {
        return preferences.getString(userTokenKey(endpointId), null)
            ?.takeIf { it.isNotBlank() }
    }

    fun saveUserId(endpointId: String, userId: String) {
        preferences.edit().putString(userIdKey(endpointId), userId).apply()
    }

    fun getUserId(endpointId: String): String? {
        return preferences.getString(userIdKey(endpointId), null)
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * All three removals go through one editor, so they are applied together.
     */
    fun clear(endpointId: String) {
        preferences.edit()
            .remove(cookieKey(endpointId))
            .remove(userTokenKey(endpointId))
            .remove(userIdKey(endpointId))
            .apply()
    }

    /**
     * For endpoint id "abc" the keys are "abc.cookie", "abc.user-token" and "abc.user-id".
     */
    private fun cookieKey(endpointId: String) = "$endpointId.cookie"
    private fun userTokenKey(endpointId: String) = "$endpointId.user-token"
    private fun userIdKey(endpointId: String) = "$endpointId.user-id"
}

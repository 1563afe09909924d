package com.valtevio.android.data.repository

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.room.withTransaction
import com.valtevio.android.data.auth.SecureAuthSessionStore
import com.valtevio.android.data.local.AuthSessionEntity
import com.valtevio.android.data.local.QuotaDao
import com.valtevio.android.data.local.QuotaDatabase
import com.valtevio.android.data.model.EndpointAuthMode
import com.valtevio.android.widget.QuotaWidget
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

class QuotaRepository(
    private val context: Context,
    private val database: QuotaDatabase,
    private val authSessionStore: SecureAuthSessionStore,
) {
    private val dao: QuotaDao = database.quotaDao()

    data class SaveEndpointResult(
        val endpointId: String,
        val requiresConsoleLogin: Boolean,
    )

    private data class SelfFetchResult(
        val root: JsonElement,
        val authMode: EndpointAuthMode,
    )

    private suspend fun markAuthExpired(endpointId: String, message: String) {
        val now = System.currentTimeMillis()
        // One transaction, so the session row and the EXPIRED state are written together or not at
        // all. The two flags record whether a cookie and a user token are still stored.
        database.withTransaction {
            dao.upsertAuthSession(
                AuthSessionEntity(
                    endpointId,
                    "WEBVIEW_COOKIE",
                    null,
                    null,
                    authSessionStore.getCookie(endpointId) != null,
                    authSessionStore.getUserToken(endpointId) != null,
                    message,
                )
            )
            dao.updateAuthState(endpointId, "EXPIRED", now)
        }
    }

    // The user object may sit under "data" or be the root itself; the id may be a string or a number.
    private fun extractNewApiUserId(root: JsonElement): String {
        val model = ((root as? JsonObject)?.get("data") as? JsonObject)
            ?: (root as? JsonObject)
            ?: error("\u771f\u5b9e\u989d\u5ea6\u63a5\u53e3\u8fd4\u56de\u5185\u5bb9\u4e0d\u662f\u6709\u6548 JSON \u5bf9\u8c61\u3002")
        val primitive = model["id"] as? JsonPrimitive
            ?: error("\u63a7\u5236\u53f0\u6ca1\u6709\u8fd4\u56de\u7528\u6237 ID\uff0c\u65e0\u6cd5\u5efa\u7acb\u771f\u5b9e\u989d\u5ea6\u767b\u5f55\u6001\u3002")
        // A numeric id such as 42 already yields "42" from its content. A blank, null or missing
        // id throws.
        return primitive.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            ?: primitive.longOrNull?.toString()
            ?: error("\u63a7\u5236\u53f0\u8fd4\u56de\u7684\u7528\u6237 ID \u65e0\u6548\u3002")
    }

    private fun persistUserIdIfPresent(endpointId: String, root: JsonElement) {
        // Any extraction error is swallowed, and a previously saved user id is then left
        // unchanged.
        val userId = runCatching { extractNewApiUserId(root) }.getOrNull()
        if (userId != null) {
            authSessionStore.saveUserId(endpointId, userId)
        }
    }

    private fun JsonObject.numberAt(name: String): Double? {
        val primitive = this[name] as? JsonPrimitive ?: return null
        // Accepts JSON numbers and numeric strings, so "12.5" gives 12.5. Other text gives null.
        return primitive.doubleOrNull ?: primitive.contentOrNull?.trim()?.toDoubleOrNull()
    }

    private fun JsonObject.textAt(name: String): String? =
        (this[name] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.booleanAt(name: String): Boolean? {
        val primitive = this[name] as? JsonPrimitive ?: return null
        // Also accepts "1" and "0". The match ignores case and surrounding spaces, so " TRUE "
        // gives true. Anything else is null.
        return primitive.booleanOrNull ?: when (primitive.contentOrNull?.trim()?.lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> null
        }
    }

    private suspend fun refreshWidgets() {
        // Widget update failures are ignored so they never fail the caller.
        runCatching { QuotaWidget().updateAll(context) }
    }

}

package com.valtevio.android.data.repository

import androidx.room.withTransaction
import com.valtevio.android.data.auth.SecureAuthSessionStore
import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.QuotaDao
import com.valtevio.android.data.local.QuotaDatabase
import com.valtevio.android.data.model.DetectedPlatformFeatures
import com.valtevio.android.data.model.EndpointAuthMode
import com.valtevio.android.data.network.NewApiAuthRequiredException
import com.valtevio.android.data.network.NewApiConsoleClient
import com.valtevio.android.data.network.NewApiConsoleSession
import com.valtevio.android.data.network.QuotaHttpException
import kotlinx.serialization.json.JsonObject

class QuotaRepository(
    private val database: QuotaDatabase,
    private val dao: QuotaDao,
    private val newApiConsoleClient: NewApiConsoleClient,
    private val authSessionStore: SecureAuthSessionStore
) {

    /**
     * Tries the stored console cookie first and the user token second. Only a 401 moves on to the
     * next credential; any other failure propagates unchanged.
     */
    private suspend fun fetchNewApiSelfWithBestSession(endpoint: EndpointConfigEntity): SelfFetchResult {
        val cookie = authSessionStore.getCookie(endpoint.id)
        if (cookie != null) {
            val userId = authSessionStore.getUserId(endpoint.id)
            runCatching {
                newApiConsoleClient.fetchSelf(
                    endpoint = endpoint,
                    session = NewApiConsoleSession(cookie = cookie, userId = userId)
                )
            }.onSuccess { root ->
                persistUserIdIfPresent(endpoint.id, root)
                // onSuccess is inline, so this return leaves the whole function and skips the
                // token attempt.
                return SelfFetchResult(root, EndpointAuthMode.WEBVIEW_COOKIE)
            }.onFailure { error ->
                if (error is QuotaHttpException && error.statusCode == 401) {
                    // 免 Key Cookie 失效，继续尝试用户 Token。
                } else {
                    // Non-401 failures such as network errors are rethrown without trying the
                    // token and without marking the session expired.
                    throw error
                }
            }
        }

        val userToken = authSessionStore.getUserToken(endpoint.id)
        if (userToken != null) {
            val userId = authSessionStore.getUserId(endpoint.id)
            // The token session is only attempted with a non-blank user id; otherwise the session
            // is marked expired without any request.
            if (userId.isNullOrBlank()) {
                markAuthExpired(endpoint.id, "缺少控制台用户标识，请重新登录控制台。")
                throw NewApiAuthRequiredException("缺少控制台用户标识，请重新登录控制台。")
            }
            runCatching {
                newApiConsoleClient.fetchSelf(
                    endpoint = endpoint,
                    session = NewApiConsoleSession(authToken = userToken, userId = userId)
                )
            }.onSuccess { root ->
                persistUserIdIfPresent(endpoint.id, root)
                return SelfFetchResult(root, EndpointAuthMode.USER_ACCESS_TOKEN)
            }.onFailure { error ->
                if (error is QuotaHttpException && error.statusCode == 401) {
                    markAuthExpired(endpoint.id, "登录态已失效，请重新登录控制台。")
                    throw NewApiAuthRequiredException("登录态已失效，请重新登录控制台。")
                }
                throw error
            }
        }

        // Reached only when no cookie or token is stored, or the cookie got a 401 and no token
        // exists.
        markAuthExpired(endpoint.id, "登录态已失效，请重新登录控制台。")
        throw NewApiAuthRequiredException("登录态已失效，请重新登录控制台。")
    }

    private suspend fun refreshedFeatures(endpoint: EndpointConfigEntity): DetectedPlatformFeatures {
        // Any status failure keeps the previously stored features instead of clearing them.
        val statusRoot = runCatching { newApiConsoleClient.fetchStatus(endpoint) }.getOrNull()
            ?: return DetectedPlatformFeatures.fromJson(endpoint.detectedFeaturesJson)
        // The raw response is kept before unwrapping and later truncated to 2000 characters.
        val statusJson = statusRoot.toString()
        // Accepts the status either wrapped under "data" or as the top-level object.
        val payload = (statusRoot as? JsonObject)?.get("data") ?: statusRoot
        val statusObj = payload as? JsonObject
            ?: return DetectedPlatformFeatures.fromJson(endpoint.detectedFeaturesJson)
        return DetectedPlatformFeatures(
            quotaPerUnit = statusObj.numberAt("quota_per_unit"),
            quotaDisplayType = statusObj.textAt("quota_display_type"),
            displayInCurrency = statusObj.booleanAt("display_in_currency"),
            customCurrencySymbol = statusObj.textAt("custom_currency_symbol"),
            customCurrencyExchangeRate = statusObj.numberAt("custom_currency_exchange_rate"),
            usdExchangeRate = statusObj.numberAt("usd_exchange_rate"),
            statusJson = statusJson.take(2000)
        )
    }

    private suspend fun persistDetectedFeatures(
        endpoint: EndpointConfigEntity,
        features: DetectedPlatformFeatures
    ): EndpointConfigEntity {
        val json = DetectedPlatformFeatures.toJson(features)
        // Unchanged serialized features skip the write, so updatedAt is not bumped.
        if (json == endpoint.detectedFeaturesJson) return endpoint
        val updated = endpoint.copy(
            detectedFeaturesJson = json,
            updatedAt = System.currentTimeMillis()
        )
        database.withTransaction {
            dao.upsertEndpoint(updated)
        }
        return updated
    }

}

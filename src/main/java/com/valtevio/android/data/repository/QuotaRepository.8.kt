package com.valtevio.android.data.repository

import androidx.room.withTransaction
import com.valtevio.android.data.auth.SecureAuthSessionStore
import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.QuotaDao
import com.valtevio.android.data.local.QuotaDatabase
import com.valtevio.android.data.model.EndpointDefaults
import com.valtevio.android.data.network.NewApiConsoleClient
import com.valtevio.android.data.network.NewApiConsoleQuotaMapper
import com.valtevio.android.data.network.NewApiConsoleSession
import com.valtevio.android.data.network.QuotaHttpException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QuotaRepository(
    private val database: QuotaDatabase,
    private val dao: QuotaDao,

    private val newApiConsoleClient: NewApiConsoleClient,
    private val newApiConsoleQuotaMapper: NewApiConsoleQuotaMapper,
    private val authSessionStore: SecureAuthSessionStore,
) {
    // Applies the current defaults to a stored endpoint; when that changes it, the endpoint
    // is saved again and its stored auth session is discarded.
    private suspend fun normalizeStoredEndpointIfNeeded(endpoint: EndpointConfigEntity): EndpointConfigEntity {
        val normalized = EndpointDefaults.apply(endpoint)
        if (normalized == endpoint) {
            return endpoint
        }
        database.withTransaction {
            dao.upsertEndpoint(
                normalized.copy(
                    createdAtEpochMillis = endpoint.createdAtEpochMillis,
                    updatedAtEpochMillis = System.currentTimeMillis(),
                ),
            )
            dao.deleteAuthSessionForEndpoint(endpoint.id)
        }
        // The secure store sits outside the database, so it is cleared only after the transaction
        // commits.
        authSessionStore.clear(endpoint.id)
        return normalized
    }

    // Cookie 导入流程只在 SecureAuthSessionStore 中保留认证状态，确保源端点里的敏感字段保持分离。
    suspend fun saveWebViewCookieAndValidate(
        endpointId: String,
        cookie: String,
        userId: String?,
    ): Unit = withContext(Dispatchers.IO) {
        val endpoint = dao.getEndpointById(endpointId) ?: error("查询入口不存在。")
        val normalizedCookie = cookie.trim()
        require(normalizedCookie.isNotBlank()) { "没有获取到登录 Cookie。" }

        // A blank user ID is sent as null.
        val validatedUserId = userId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        val itemsJson = try {
            newApiConsoleClient.fetchSelf(
                endpoint = endpoint,
                session = NewApiConsoleSession(cookie = normalizedCookie, userId = validatedUserId),
            )
        } catch (throwable: QuotaHttpException) {
            // A 401 whose body mentions New-Api-User is reported as a missing console user ID
            // instead of being rethrown.
            if (throwable.statusCode == 401 && throwable.body.contains("New-Api-User", ignoreCase = true)) {
                throw IllegalStateException("已拿到登录 Cookie，但缺少控制台用户 ID，请在控制台首页停留几秒后重试。")
            }
            throw throwable
        }

        // The mapped result is unused. Mapping runs before anything is saved, so if it throws, no
        // cookie is stored.
        newApiConsoleQuotaMapper.map(itemsJson)
        val resolvedUserId = extractNewApiUserId(itemsJson)

        authSessionStore.saveCookie(endpoint.id, normalizedCookie)
        // Stores the user ID read from the response, not the one passed in.
        authSessionStore.saveUserId(endpoint.id, resolvedUserId)
        // A failed or blank token fetch does not fail the import. The endpoint is then saved with
        // hasValidatedUserToken false.
        val fetchedUserToken = runCatching {
            newApiConsoleClient.fetchUserToken(endpoint, normalizedCookie)
        }.getOrNull()
        if (!fetchedUserToken.isNullOrBlank()) {
            authSessionStore.saveUserToken(endpoint.id, fetchedUserToken)
        }

        val timestamp = System.currentTimeMillis()
        database.withTransaction {
            // Old auth rows in the database are dropped, so credentials stay only in the secure
            // store.
            dao.deleteAuthSessionForEndpoint(endpoint.id)
            dao.upsertEndpoint(
                endpoint.copy(
                    hasValidatedCookieSession = true,
                    hasValidatedUserToken = !fetchedUserToken.isNullOrBlank(),
                    updatedAtEpochMillis = timestamp,
                ),
            )
        }
    }

}

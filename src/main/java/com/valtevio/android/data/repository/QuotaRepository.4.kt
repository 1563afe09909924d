package com.valtevio.android.data.repository

import androidx.room.withTransaction
import com.valtevio.android.data.auth.SecureAuthSessionStore
import com.valtevio.android.data.local.QuotaDao
import com.valtevio.android.data.local.QuotaDatabase
import com.valtevio.android.data.model.EndpointForm
import com.valtevio.android.data.model.EndpointMode

class QuotaRepository(
    internal val dao: QuotaDao,
    private val database: QuotaDatabase,
    private val authSessionStore: SecureAuthSessionStore,
) {
    private fun validateConfiguredEndpoint(form: EndpointForm) {
        require(form.url.isNotBlank()) { "请输入查询入口 URL。" }
        require(form.apiKey.isNotBlank()) { "请输入 API Key。" }
        // Field paths are required only in this mode. Other modes pass with just a URL and key.
        if (form.endpointMode == EndpointMode.LOCAL_TOKEN_QUOTA) {
            require(form.totalQuotaPath.isNotBlank()) { "缺少总额度字段路径。" }
            require(form.remainingQuotaPath.isNotBlank()) { "缺少当前额度字段路径。" }
            require(form.dailyQuotaPath.isNotBlank()) { "缺少已用额度字段路径。" }
        }
    }

    suspend fun setActiveEndpoint(endpointId: String) {
        database.withTransaction { dao.activateOnly(endpointId, System.currentTimeMillis()) }
        refreshWidgets()
        syncCloudSilently()
    }

    suspend fun deleteEndpoint(endpointId: String) {
        val now = System.currentTimeMillis()
        database.withTransaction {
            val target = dao.getEndpointById(endpointId)
            // Read before any rows are deleted, since the lookup finds nothing afterwards. A
            // missing endpoint counts as inactive, so nothing gets promoted.
            val wasActive = target?.isActive == true
            // Dependent rows are removed first and the endpoint row last, all in one transaction.
            dao.deleteLogsForEndpoint(endpointId)
            dao.deleteSnapshotForEndpoint(endpointId)
            dao.deleteQuotaHistoryForEndpoint(endpointId)
            dao.deleteAuthSessionForEndpoint(endpointId)
            dao.deleteEndpointById(endpointId)
            authSessionStore.clear(endpointId)
            // Promote the first remaining endpoint when the active one was removed
            if (wasActive) {
                dao.getAllEndpoints().firstOrNull()?.let { dao.activateOnly(it.id, now) }
            }
        }
        // Widgets and sync run after the transaction commits, so they see the final state.
        refreshWidgets()
        syncCloudSilently(deletedEndpointIds = listOf(endpointId))
    }
}

package com.valtevio.android.data.repository

import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.QuotaDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QuotaRepository(private val dao: QuotaDao) {
    suspend fun refreshEndpoint(endpointId: String): String = withContext(Dispatchers.IO) {
        // An unknown id throws IllegalStateException via error(), so callers never get an empty
        // name back.
        val endpoint = dao.getEndpointById(endpointId) ?: error("查询入口不存在。")
        // Refresh and the returned name both use the normalized entity, not the row as read.
        val normalized = normalizeStoredEndpointIfNeeded(endpoint)
        refreshEndpoint(normalized)
        // Sync runs only after the refresh returns; a refresh exception skips it.
        syncCloudSilently()
        normalized.name
    }

    suspend fun refreshActiveEndpoint(): String = withContext(Dispatchers.IO) {
        val endpoint = dao.getActiveEndpoint() ?: error("还没有当前入口，请先在“我的”页配置。")
        val normalized = normalizeStoredEndpointIfNeeded(endpoint)
        refreshEndpoint(normalized)
        syncCloudSilently()
        normalized.name
    }

    suspend fun refreshAllEndpoints() {
        // Refresh every saved endpoint, continuing through failures so one bad endpoint does not block
        // the rest. The first error is rethrown at the end; otherwise the cloud is synced once.
        var firstFailure: Throwable? = null
        val allEndpoints = dao.getAllEndpoints()
        allEndpoints.forEach { endpoint ->
            try {
                val normalized = normalizeStoredEndpointIfNeeded(endpoint)
                refreshEndpoint(normalized)
            } catch (e: Throwable) {
                if (firstFailure == null) firstFailure = e
            }
        }
        firstFailure?.let { throw it }
        syncCloudSilently()
    }
}

package com.valtevio.android.data.repository

import android.content.Context
import com.valtevio.android.data.auth.SecureAuthSessionStore
import com.valtevio.android.data.cloud.CloudApiClient
import com.valtevio.android.data.cloud.CloudSession
import com.valtevio.android.data.cloud.CloudSessionStore
import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.EndpointWithSnapshot
import com.valtevio.android.data.local.QuotaDao
import com.valtevio.android.data.local.QuotaDatabase
import com.valtevio.android.data.local.QuotaHistoryEntity
import com.valtevio.android.data.local.QuotaSnapshotEntity
import com.valtevio.android.data.model.EndpointAutoConfigurator
import com.valtevio.android.data.model.EndpointProbeClient
import com.valtevio.android.data.network.NewApiConsoleClient
import com.valtevio.android.data.network.NewApiConsoleQuotaMapper
import com.valtevio.android.data.network.OkHttpEndpointProbeClient
import com.valtevio.android.data.network.QuotaApiClient
import com.valtevio.android.data.network.QuotaResponseMapper
import com.valtevio.android.notification.QuotaAlertNotifier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Every collaborator has a default, so callers need only pass a context and database; any of them
 * can be replaced by passing an instance.
 */
class QuotaRepository(
    private val context: Context,
    private val database: QuotaDatabase,
    private val apiClient: QuotaApiClient = QuotaApiClient(),
    private val newApiConsoleClient: NewApiConsoleClient = NewApiConsoleClient(),
    private val responseMapper: QuotaResponseMapper = QuotaResponseMapper(),
    private val newApiConsoleQuotaMapper: NewApiConsoleQuotaMapper = NewApiConsoleQuotaMapper(),
    private val endpointAutoConfigurator: EndpointAutoConfigurator =
        EndpointAutoConfigurator(OkHttpEndpointProbeClient() as EndpointProbeClient),
    private val authSessionStore: SecureAuthSessionStore = SecureAuthSessionStore(context),
    private val cloudApiClient: CloudApiClient = CloudApiClient(),
    private val cloudSessionStore: CloudSessionStore = CloudSessionStore(context),
) {
    /**
     * The DAO is fetched once at construction and reused by every query below.
     */
    private val dao: QuotaDao = database.quotaDao()
    private val quotaAlertNotifier = QuotaAlertNotifier(context)

    /**
     * A StateFlow always holds a value, so a new collector gets the current session at once, which
     * may be null.
     */
    fun observeCloudSession(): StateFlow<CloudSession?> = cloudSessionStore.session

    fun observeEndpointsWithSnapshots(): Flow<List<EndpointWithSnapshot>> = dao.observeEndpointsWithSnapshots()

    fun observeActiveEndpoint(): Flow<EndpointConfigEntity?> = dao.observeActiveEndpoint()

    fun observeSnapshot(endpointId: String): Flow<QuotaSnapshotEntity?> = dao.observeSnapshot(endpointId)

    fun observeQuotaHistory(endpointId: String): Flow<List<QuotaHistoryEntity>> = dao.observeQuotaHistory(endpointId)

    suspend fun getAllEndpoints(): List<EndpointConfigEntity> = dao.getAllEndpoints()

    /**
     * Nullable result: callers must handle an id that matches no endpoint.
     */
    suspend fun getEndpointById(endpointId: String): EndpointConfigEntity? = dao.getEndpointById(endpointId)

    suspend fun getSnapshotByEndpointId(endpointId: String): QuotaSnapshotEntity? = dao.getSnapshotByEndpointId(endpointId)
}

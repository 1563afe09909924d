/*
 * Stores quota endpoints, their latest snapshots and their quota history in a Room database, and
 * refreshes them from remote APIs. Saving, activating and deleting endpoints run inside database
 * transactions. After that, the home-screen widgets are updated and local state is pushed to a
 * cloud account when a cloud session is stored. A refresh first normalizes the stored endpoint. It
 * then either maps a configured JSON response or, for console-mode endpoints, fetches the user's
 * self data with a stored cookie or user token. Both refresh paths write the snapshot and history
 * together, check quota alerts and refresh widgets. Cookies, tokens and user ids are kept in a
 * separate secure store, while Room records only whether each one exists and the endpoint's auth
 * state.
 */
package com.valtevio.android.data.repository

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.glance.appwidget.updateAll
import androidx.room.withTransaction
import com.valtevio.android.data.auth.SecureAuthSessionStore
import com.valtevio.android.data.cloud.CloudApiClient
import com.valtevio.android.data.cloud.CloudSession
import com.valtevio.android.data.cloud.CloudSessionStore
import com.valtevio.android.data.cloud.CloudSyncPush
import com.valtevio.android.data.cloud.CloudSyncResponse
import com.valtevio.android.data.local.AuthSessionEntity
import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.EndpointWithSnapshot
import com.valtevio.android.data.local.QuotaDao
import com.valtevio.android.data.local.QuotaDatabase
import com.valtevio.android.data.local.QuotaHistoryEntity
import com.valtevio.android.data.local.QuotaSnapshotEntity
import com.valtevio.android.data.model.DetectedPlatformFeatures
import com.valtevio.android.data.model.EndpointAuthMode
import com.valtevio.android.data.model.EndpointAuthState
import com.valtevio.android.data.model.EndpointAutoConfigurator
import com.valtevio.android.data.model.EndpointDefaults
import com.valtevio.android.data.model.EndpointForm
import com.valtevio.android.data.model.EndpointHttpMethod
import com.valtevio.android.data.model.EndpointMode
import com.valtevio.android.data.network.NewApiAuthRequiredException
import com.valtevio.android.data.network.NewApiConsoleClient
import com.valtevio.android.data.network.NewApiConsoleQuotaMapper
import com.valtevio.android.data.network.NewApiConsoleSession
import com.valtevio.android.data.network.OkHttpEndpointProbeClient
import com.valtevio.android.data.network.QuotaApiClient
import com.valtevio.android.data.network.QuotaHttpException
import com.valtevio.android.data.network.QuotaResponseMapper
import com.valtevio.android.notification.QuotaAlertNotifier
import com.valtevio.android.ui.logs.evaluateQuotaAlert
import com.valtevio.android.util.Formatting
import com.valtevio.android.util.QuotaDisplayFormatter
import com.valtevio.android.widget.QuotaWidget
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Passes the named arguments to QuotaHistoryEntity positionally, so their order here must match
 * that constructor: endpoint id, timestamp, then total, remaining and daily quota. Both refresh
 * paths call it with the snapshot's values and the refresh time.
 */
fun createQuotaHistoryRecord(endpointId: String, totalQuota: Double?, remainingQuota: Double?, dailyQuota: Double?, updatedAtEpochMillis: Long): QuotaHistoryEntity {
    return QuotaHistoryEntity(endpointId, updatedAtEpochMillis, totalQuota, remainingQuota, dailyQuota)
}

/**
 * Every collaborator has a default, so a caller needs to supply only the context and the database.
 * The refresh and cloud methods switch to Dispatchers.IO themselves, while the save and delete
 * methods rely on Room's withTransaction.
 */
class QuotaRepository(
    private val context: Context,
    private val database: QuotaDatabase,
    private val apiClient: QuotaApiClient = QuotaApiClient(),
    private val newApiConsoleClient: NewApiConsoleClient = NewApiConsoleClient(),
    private val responseMapper: QuotaResponseMapper = QuotaResponseMapper(),
    private val newApiConsoleQuotaMapper: NewApiConsoleQuotaMapper = NewApiConsoleQuotaMapper(),
    private val endpointAutoConfigurator: EndpointAutoConfigurator =
        EndpointAutoConfigurator(OkHttpEndpointProbeClient()),
    private val authSessionStore: SecureAuthSessionStore = SecureAuthSessionStore(context),
    private val cloudApiClient: CloudApiClient = CloudApiClient(),
    private val cloudSessionStore: CloudSessionStore = CloudSessionStore(context),
) {
    /**
     * Internal rather than private, so other code in the module reads through the same DAO this
     * repository writes to.
     */
    internal val dao: QuotaDao = database.quotaDao()
    private val quotaAlertNotifier = QuotaAlertNotifier(context)

    /**
     * Returned straight from the session store; this repository keeps no copy of the session.
     */
    fun observeCloudSession(): StateFlow<CloudSession?> = cloudSessionStore.session

    /**
     * The observe methods are pass-throughs to the DAO flows, so writes made in the transactions
     * below reach observers through those flows.
     */
    fun observeEndpointsWithSnapshots(): Flow<List<EndpointWithSnapshot>> = dao.observeEndpointsWithSnapshots()

    fun observeActiveEndpoint(): Flow<EndpointConfigEntity?> = dao.observeActiveEndpoint()

    fun observeSnapshot(endpointId: String): Flow<QuotaSnapshotEntity?> = dao.observeSnapshot(endpointId)

    fun observeQuotaHistory(endpointId: String): Flow<List<QuotaHistoryEntity>> = dao.observeQuotaHistory(endpointId)

    suspend fun getAllEndpoints(): List<EndpointConfigEntity> = dao.getAllEndpoints()

    suspend fun getEndpointById(endpointId: String): EndpointConfigEntity? = dao.getEndpointById(endpointId)

    suspend fun getSnapshotByEndpointId(endpointId: String): QuotaSnapshotEntity? = dao.getSnapshotByEndpointId(endpointId)

    /**
     * The form is auto-configured first, and validation runs on the configured form rather than
     * the raw one. Fields filled in by the configurator therefore count toward the checks. A
     * failed check throws before any database write happens.
     */
    suspend fun saveEndpoint(form: EndpointForm, editingId: String? = null): SaveEndpointResult {
        val configuredForm = endpointAutoConfigurator.configure(form)
        validateConfiguredEndpoint(configuredForm)
        val now = System.currentTimeMillis()
        // Assigned inside the transaction lambda and read after it returns; the checkNotNull at
        // the end covers the case where the lambda never assigned it.
        var result: SaveEndpointResult? = null
        database.withTransaction {
            val existingEndpoints = dao.getAllEndpoints()
            val existingEntity = editingId?.let { dao.getEndpointById(it) }
            // An edit keeps its id, and a new endpoint gets a random UUID. If editingId is given
            // but no row has that id, existingEntity is null and the endpoint is inserted under
            // editingId.
            val id = editingId ?: UUID.randomUUID().toString()
            val isConsoleReal = configuredForm.endpointMode == EndpointMode.CONSOLE_REAL_QUOTA
            // The stored baseUrl is compared with the trimmed form value, so whitespace alone
            // never counts as a change. A new endpoint counts as unchanged.
            val baseUrlChanged = existingEntity != null && existingEntity.baseUrl != configuredForm.baseUrl.trim()
            // Example: a console endpoint stored as READY and saved with the same base URL stays
            // READY. If its base URL changes, it becomes REQUIRED. Any non-console endpoint
            // becomes NONE, whatever its earlier state.
            val authReady = isConsoleReal && !baseUrlChanged && existingEntity?.authState == EndpointAuthState.READY.name
            val nextAuthState = when {
                authReady -> EndpointAuthState.READY
                isConsoleReal -> EndpointAuthState.REQUIRED
                else -> EndpointAuthState.NONE
            }
            // True for every new console endpoint as well, since it has no stored READY state; it
            // is returned to the caller as requiresConsoleLogin.
            val invalidated = isConsoleReal && !authReady
            // A new endpoint becomes active when none is active; the only active endpoint stays active.
            val wantsActive = configuredForm.isActive ||
                (existingEntity == null && existingEndpoints.none { it.isActive }) ||
                (existingEntity?.isActive == true && existingEndpoints.count { it.isActive } <= 1)
            // Precedence is the stored non-blank key, then the form's non-blank key, then the
            // endpoint id. Once a key is stored, later edits never replace it.
            val stableSessionKey = existingEntity?.authSessionKey?.takeIf { it.isNotBlank() }
                ?: configuredForm.authSessionKey.takeIf { it.isNotBlank() }
                ?: id
            // A stored non-blank bucket wins over the form's value, so a resave keeps the bucket
            // that handleQuotaAlert last recorded.
            val preservedAlertKey = existingEntity?.lastAlertBucketKey?.takeIf { it.isNotBlank() }
                ?: configuredForm.lastAlertBucketKey
            // Text fields are trimmed, except headersText, bodyTemplate and detectedFeaturesJson,
            // which are stored as given. Enums are stored by name. createdAt and lastRefresh carry
            // over from the existing row.
            val endpointEntity = EndpointConfigEntity(
                id = id,
                name = configuredForm.name.trim(),
                url = configuredForm.url.trim(),
                apiKey = configuredForm.apiKey.trim(),
                platformType = configuredForm.platformType.name,
                endpointMode = configuredForm.endpointMode.name,
                authMode = configuredForm.authMode.name,
                baseUrl = configuredForm.baseUrl.trim(),
                consoleUrl = configuredForm.consoleUrl.trim(),
                loginUrl = configuredForm.loginUrl.trim(),
                authState = nextAuthState.name,
                authSessionKey = stableSessionKey,
                detectedFeaturesJson = configuredForm.detectedFeaturesJson,
                httpMethod = configuredForm.httpMethod.name,
                headersText = configuredForm.headersText,
                bodyTemplate = configuredForm.bodyTemplate,
                totalQuotaPath = configuredForm.totalQuotaPath.trim(),
                remainingQuotaPath = configuredForm.remainingQuotaPath.trim(),
                dailyQuotaPath = configuredForm.dailyQuotaPath.trim(),
                logsArrayPath = configuredForm.logsArrayPath.trim(),
                logAmountPath = configuredForm.logAmountPath.trim(),
                logModelPath = configuredForm.logModelPath.trim(),
                logTimePath = configuredForm.logTimePath.trim(),
                quotaAlertThresholdRatio = configuredForm.quotaAlertThresholdRatio,
                lastAlertBucketKey = preservedAlertKey,
                isActive = wantsActive,
                lastRefreshAtEpochMillis = existingEntity?.lastRefreshAtEpochMillis,
                createdAtEpochMillis = existingEntity?.createdAtEpochMillis ?: now,
                updatedAtEpochMillis = now
            )
            // The upsert comes before the re-read, so refreshedEndpoints already includes this
            // row.
            dao.upsertEndpoint(endpointEntity)
            val refreshedEndpoints = dao.getAllEndpoints()
            // Example: saving an inactive endpoint while another row is active passes that other
            // id to activateOnly. With no active row at all, the first row returned is used.
            // activeId is null only when getAllEndpoints returns nothing.
            val activeId = when {
                wantsActive -> endpointEntity.id
                else -> refreshedEndpoints.firstOrNull { it.isActive }?.id ?: refreshedEndpoints.firstOrNull()?.id
            }
            activeId?.let { dao.activateOnly(it, now) }
            result = SaveEndpointResult(id, invalidated)
        }
        // Runs after the transaction commits. Sync errors are ignored, so a save never fails
        // because of the cloud.
        refreshWidgets()
        syncCloudSilently()
        return checkNotNull(result) { "保存入口失败。" }
    }

    /**
     * Only checks for non-blank values. LOCAL_TOKEN_QUOTA also needs its three quota paths, while
     * other modes accept empty paths. A failure surfaces as IllegalArgumentException carrying the
     * user-facing message.
     */
    private fun validateConfiguredEndpoint(form: EndpointForm) {
        require(form.url.isNotBlank()) { "请输入查询入口 URL。" }
        require(form.apiKey.isNotBlank()) { "请输入 API Key。" }
        if (form.endpointMode == EndpointMode.LOCAL_TOKEN_QUOTA) {
            require(form.totalQuotaPath.isNotBlank()) { "缺少总额度字段路径。" }
            require(form.remainingQuotaPath.isNotBlank()) { "缺少当前额度字段路径。" }
            require(form.dailyQuotaPath.isNotBlank()) { "缺少已用额度字段路径。" }
        }
    }

    /**
     * Has the same tail as saveEndpoint: widgets and cloud sync run only after the activation
     * commits.
     */
    suspend fun setActiveEndpoint(endpointId: String) {
        database.withTransaction { dao.activateOnly(endpointId, System.currentTimeMillis()) }
        refreshWidgets()
        syncCloudSilently()
    }

    /**
     * Dependent rows (logs, snapshot, history, auth session) are deleted before the endpoint row.
     * The deleted id is then sent with the cloud sync so the server receives the removal.
     */
    suspend fun deleteEndpoint(endpointId: String) {
        val now = System.currentTimeMillis()
        database.withTransaction {
            val target = dao.getEndpointById(endpointId)
            // False when no row has this id; every delete call still runs in that case.
            val wasActive = target?.isActive == true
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
        refreshWidgets()
        syncCloudSilently(deletedEndpointIds = listOf(endpointId))
    }

    /**
     * Errors from the lookup or the refresh propagate, and the cloud sync is skipped when they do.
     * The returned name comes from the normalized entity.
     */
    suspend fun refreshEndpoint(endpointId: String): String = withContext(Dispatchers.IO) {
        val endpoint = dao.getEndpointById(endpointId) ?: error("查询入口不存在。")
        val normalized = normalizeStoredEndpointIfNeeded(endpoint)
        // Resolves to the private overload that takes an entity.
        refreshEndpoint(normalized)
        syncCloudSilently()
        normalized.name
    }

    /**
     * Same flow as refreshEndpoint(String), but for the active endpoint; it fails with a
     * user-facing error when none is active.
     */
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
        // The list is read once, so endpoints added during the loop are not refreshed. Example:
        // with three endpoints where the second throws, the first and third are still refreshed
        // and the second's error is rethrown.
        val allEndpoints = dao.getAllEndpoints()
        allEndpoints.forEach { endpoint ->
            try {
                val normalized = normalizeStoredEndpointIfNeeded(endpoint)
                refreshEndpoint(normalized)
            } catch (e: Throwable) {
                if (firstFailure == null) firstFailure = e
            }
        }
        // The throw comes before the sync, so any single failure skips the cloud sync even though
        // the successful refreshes are already stored.
        firstFailure?.let { throw it }
        syncCloudSilently()
    }

    /**
     * The username is trimmed but the password is passed unchanged. The session is saved before
     * syncCloud because syncCloud reads it from the store. A sync error propagates out of this
     * method while the session stays saved.
     */
    suspend fun registerCloud(username: String, password: String): CloudSession = withContext(Dispatchers.IO) {
        val session = cloudApiClient.register(username.trim(), password, cloudDeviceName())
        cloudSessionStore.save(session)
        syncCloud()
        session
    }

    /**
     * Follows the same order as registerCloud: save the session, then sync, so a failed first sync
     * still leaves the user logged in.
     */
    suspend fun loginCloud(username: String, password: String): CloudSession = withContext(Dispatchers.IO) {
        val session = cloudApiClient.login(username.trim(), password, cloudDeviceName())
        cloudSessionStore.save(session)
        syncCloud()
        session
    }

    /**
     * Clears only the stored session; local endpoints, snapshots and history are left in place.
     */
    fun logoutCloud() {
        cloudSessionStore.clear()
    }

    /**
     * Throws when no session is stored. Each call pushes the full endpoint, snapshot and history
     * tables rather than changes since the last sync.
     */
    suspend fun syncCloud(deletedEndpointIds: List<String> = emptyList()): CloudSyncResponse = withContext(Dispatchers.IO) {
        val session = cloudSessionStore.current() ?: error("请先登录云账号。")
        val response = cloudApiClient.syncPush(
            token = session.accessToken,
            request = CloudSyncPush(
                deviceId = cloudDeviceId(),
                deviceName = cloudDeviceName(),
                deletedEndpointIds = deletedEndpointIds,
                endpoints = dao.getAllEndpoints(),
                snapshots = dao.getAllSnapshots(),
                history = dao.getAllQuotaHistory(),
            ),
        )
        // Applied in one transaction, so readers never see new snapshots paired with old history.
        // Widgets refresh only after the commit.
        database.withTransaction { applyCloudState(response) }
        refreshWidgets()
        response
    }

    // Sync failures are swallowed; nothing happens without a cloud session.
    private suspend fun syncCloudSilently(deletedEndpointIds: List<String> = emptyList()) {
        // Returns early so syncCloud is never entered while logged out.
        if (cloudSessionStore.current() == null) {
            return
        }
        runCatching { syncCloud(deletedEndpointIds) }
    }

    private fun cloudDeviceId(): String {
        // ANDROID_ID may be null or blank. The fallback is built only from manufacturer and model.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return androidId?.takeIf { it.isNotBlank() } ?: "android-${Build.MANUFACTURER}-${Build.MODEL}"
    }

    /**
     * Example: manufacturer "Maker" and model "M1" give "Maker M1"; if both are blank, the result
     * is "Android".
     */
    private fun cloudDeviceName(): String = listOf(Build.MANUFACTURER, Build.MODEL)
        .joinToString(" ")
        .trim()
        .ifBlank { "Android" }

    /**
     * Acts only on an empty table. It goes through saveEndpoint, so the sample gets
     * auto-configuration, validation, activation, a widget refresh and a cloud sync like any user
     * save.
     */
    suspend fun createSampleEndpointIfEmpty() {
        if (dao.getAllEndpoints().isNotEmpty()) return
        saveEndpoint(
            EndpointForm(
                name = "\u793a\u4f8b\u5165\u53e3",
                url = "https://example.com/quota",
                apiKey = "sk-sample",
                httpMethod = EndpointHttpMethod.GET,
                totalQuotaPath = "data.total",
                remainingQuotaPath = "data.remaining",
                dailyQuotaPath = "data.today",
                logsArrayPath = "data.logs",
                logAmountPath = "amount",
                logModelPath = "model",
                logTimePath = "time",
                isActive = true
            )
        )
    }

    // Console endpoints use their own refresh path; all others are fetched and mapped here.
    private suspend fun refreshEndpoint(endpoint: EndpointConfigEntity) {
        // The mode is parsed from its stored name with EndpointMode.from.
        if (EndpointMode.from(endpoint.endpointMode) == EndpointMode.CONSOLE_REAL_QUOTA) {
            refreshNewApiConsoleEndpoint(endpoint)
            return
        }
        // The platform status is fetched before the quota request. If it fails, the features
        // stored on the endpoint are used instead.
        val detectedFeatures = refreshedFeatures(endpoint)
        val enrichedEndpoint = persistDetectedFeatures(endpoint, detectedFeatures)
        // The fetch uses the enriched copy and the mapper uses the entity as passed in; the two
        // differ only in detectedFeaturesJson and updatedAtEpochMillis.
        val payload = responseMapper.map(endpoint, apiClient.fetchJson(enrichedEndpoint))
        // The snapshot's own timestamp is reused for the history row and the refresh metadata, so
        // all three agree.
        val now = payload.snapshot.updatedAtEpochMillis
        val baseSnapshot = payload.snapshot
        // Each text is formatUsd's result when it returns one, otherwise Formatting.quota's.
        // rawQuotaUnit becomes empty when no display type was detected.
        val snapshot = baseSnapshot.copy(
            rawQuotaUnit = detectedFeatures.quotaDisplayType.orEmpty(),
            totalQuotaText = QuotaDisplayFormatter.formatUsd(payload.snapshot.totalQuota, detectedFeatures)
                ?: Formatting.quota(payload.snapshot.totalQuota),
            remainingQuotaText = QuotaDisplayFormatter.formatUsd(payload.snapshot.remainingQuota, detectedFeatures)
                ?: Formatting.quota(payload.snapshot.remainingQuota),
            dailyQuotaText = QuotaDisplayFormatter.formatUsd(payload.snapshot.dailyQuota, detectedFeatures)
                ?: Formatting.quota(payload.snapshot.dailyQuota)
        )
        // The snapshot, history row and refresh metadata commit together.
        database.withTransaction {
            dao.upsertSnapshot(snapshot)
            val history = createQuotaHistoryRecord(
                endpointId = endpoint.id,
                totalQuota = snapshot.totalQuota,
                remainingQuota = snapshot.remainingQuota,
                dailyQuota = snapshot.dailyQuota,
                updatedAtEpochMillis = now
            )
            dao.upsertQuotaHistory(history)
            dao.updateRefreshMetadata(endpoint.id, now, now)
        }
        // Runs after the commit with the endpoint as passed in, so the lastAlertBucketKey it
        // compares against is the one read before this refresh.
        handleQuotaAlert(endpoint, snapshot, now)
        refreshWidgets()
    }

    // Applies the current defaults to a stored endpoint; when that changes it, the endpoint
    // is saved again and its stored auth session is discarded.
    private suspend fun normalizeStoredEndpointIfNeeded(endpoint: EndpointConfigEntity): EndpointConfigEntity {
        // Uses data-class equality: when the defaults change nothing, no write happens. Otherwise
        // the row is upserted with its original createdAt, its auth-session row is deleted in the
        // same transaction, and the secure store entry is cleared afterwards.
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
        authSessionStore.clear(endpoint.id)
        return normalized
    }

    // Cookie 导入流程只在 SecureAuthSessionStore 中保留认证状态，确保源端点里的敏感字段保持分离。
    suspend fun saveWebViewCookieAndValidate(
        endpointId: String,
        cookie: String,
        userId: String?,
    ): Unit = withContext(Dispatchers.IO) {
        // The checks run in order: the endpoint must exist, the trimmed cookie must be non-blank,
        // and the self fetch must succeed. Only then is anything stored, so a rejected cookie
        // leaves the secure store untouched.
        val endpoint = dao.getEndpointById(endpointId) ?: error("查询入口不存在。")
        val normalizedCookie = cookie.trim()
        require(normalizedCookie.isNotBlank()) { "没有获取到登录 Cookie。" }

        // A null, empty or whitespace-only id is sent as null.
        val validatedUserId = userId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        val selfJson = try {
            newApiConsoleClient.fetchSelf(
                endpoint = endpoint,
                session = NewApiConsoleSession(cookie = normalizedCookie, userId = validatedUserId),
            )
        } catch (throwable: QuotaHttpException) {
            // A 401 whose body mentions New-Api-User becomes an IllegalStateException asking the
            // user to wait on the console page. Any other HTTP error is rethrown unchanged.
            if (throwable.statusCode == 401 && throwable.body.contains("New-Api-User", ignoreCase = true)) {
                throw IllegalStateException("已拿到登录 Cookie，但缺少控制台用户 ID，请在控制台首页停留几秒后重试。")
            }
            throw throwable
        }

        // The result is unused; any exception the mapper throws stops the import before anything
        // is stored.
        newApiConsoleQuotaMapper.map(selfJson)
        // The stored user id is taken from the response, not from the userId argument, and an id
        // missing from the response throws here.
        val resolvedUserId = extractNewApiUserId(selfJson)

        // The cookie and user id are written to the secure store before the token fetch and before
        // the Room row is replaced.
        authSessionStore.saveCookie(endpoint.id, normalizedCookie)
        authSessionStore.saveUserId(endpoint.id, resolvedUserId)
        // A failed or blank token fetch does not fail the import. The session row then records no
        // user token.
        val fetchedUserToken = runCatching {
            newApiConsoleClient.fetchUserToken(endpoint, normalizedCookie)
        }.getOrNull()
        if (!fetchedUserToken.isNullOrBlank()) {
            authSessionStore.saveUserToken(endpoint.id, fetchedUserToken)
        }

        // The old session row is deleted and the new one is written by recordWebViewCookieSession
        // in a single transaction.
        val timestamp = System.currentTimeMillis()
        database.withTransaction {
            dao.deleteAuthSessionForEndpoint(endpoint.id)
            recordWebViewCookieSession(endpoint, timestamp, fetchedUserToken)
        }
    }

    // Refreshes one New API console endpoint: fetches the self data and features,
    // stores the snapshot, history, auth session and refresh metadata in one
    // transaction, then raises any quota alert and refreshes the widgets.
    private suspend fun refreshNewApiConsoleEndpoint(endpoint: EndpointConfigEntity) {
        // The auth mode that succeeded is later stored as the session row's sessionType.
        val fetchResult = fetchNewApiSelfWithBestSession(endpoint)
        val quota = newApiConsoleQuotaMapper.map(fetchResult.root)
        // Features are fetched only after the self fetch succeeds, so an auth failure throws
        // before any status request or write.
        val detectedFeatures = refreshedFeatures(endpoint)
        val updatedEndpoint = persistDetectedFeatures(endpoint, detectedFeatures)
        val now = System.currentTimeMillis()
        val quotaType = detectedFeatures.quotaDisplayType ?: ""
        // On this path the dailyQuota column holds used quota. For unlimited accounts, only the
        // total gets the fixed text; the remaining and used amounts are formatted as usual.
        val snapshot = QuotaSnapshotEntity(
            endpointId = updatedEndpoint.id,
            endpointName = updatedEndpoint.name,
            totalQuota = quota.totalQuota,
            remainingQuota = quota.remainingQuota,
            dailyQuota = quota.usedQuota,
            quotaSource = "NEW_API_CONSOLE",
            isUnlimited = quota.isUnlimited,
            rawQuotaUnit = quotaType,
            totalQuotaText = if (quota.isUnlimited) "无限" else QuotaDisplayFormatter.formatUsd(quota.totalQuota, detectedFeatures) ?: Formatting.quota(quota.totalQuota),
            remainingQuotaText = QuotaDisplayFormatter.formatUsd(quota.remainingQuota, detectedFeatures) ?: Formatting.quota(quota.remainingQuota),
            dailyQuotaText = QuotaDisplayFormatter.formatUsd(quota.usedQuota, detectedFeatures) ?: Formatting.quota(quota.usedQuota),
            updatedAtEpochMillis = now,
        )
        // The hasCookie and hasUserToken flags reflect the secure store at the time of this write.
        // Auth state is set to READY together with the refresh metadata.
        database.withTransaction {
            dao.upsertSnapshot(snapshot)
            // endpoint.id equals updatedEndpoint.id, because persistDetectedFeatures copies the
            // entity without changing its id.
            dao.upsertQuotaHistory(createQuotaHistoryRecord(endpoint.id, snapshot.totalQuota, snapshot.remainingQuota, snapshot.dailyQuota, now))
            dao.upsertAuthSession(
                AuthSessionEntity(
                    endpointId = updatedEndpoint.id,
                    sessionType = fetchResult.authMode.name,
                    lastValidatedAtEpochMillis = now,
                    expiresAtEpochMillis = null,
                    hasCookie = authSessionStore.getCookie(updatedEndpoint.id) != null,
                    hasUserToken = authSessionStore.getUserToken(updatedEndpoint.id) != null,
                    lastErrorMessage = "",
                ),
            )
            dao.updateAuthState(updatedEndpoint.id, "READY", now)
            dao.updateRefreshMetadata(updatedEndpoint.id, now, now)
        }
        handleQuotaAlert(updatedEndpoint, snapshot, now)
        refreshWidgets()
    }

    /**
     * evaluateQuotaAlert returning null means no alert, and the method ends there. Otherwise the
     * notification is posted first and the bucket stored after, so the next refresh passes this
     * bucket as lastAlertedBucket.
     */
    private suspend fun handleQuotaAlert(endpoint: EndpointConfigEntity, snapshot: QuotaSnapshotEntity, now: Long) {
        val decision = evaluateQuotaAlert(
            endpointId = endpoint.id,
            endpointName = endpoint.name,
            totalQuota = snapshot.totalQuota,
            remainingQuota = snapshot.remainingQuota,
            thresholdRatio = endpoint.quotaAlertThresholdRatio,
            lastAlertedBucket = endpoint.lastAlertBucketKey,
        ) ?: return
        quotaAlertNotifier.notifyQuotaAlert(decision)
        database.withTransaction {
            dao.updateAlertBucket(endpoint.id, decision.bucketKey, now)
        }
    }

    /**
     * The cookie is tried first, then the user token, then the method gives up. Example: a cookie
     * failing with 401 plus a valid token returns USER_ACCESS_TOKEN. A cookie failing with 500
     * throws at once without trying the token. No cookie and no token marks the endpoint EXPIRED.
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
                // runCatching and onSuccess are inline, so this return leaves
                // fetchNewApiSelfWithBestSession itself rather than just the lambda.
                return SelfFetchResult(root, EndpointAuthMode.WEBVIEW_COOKIE)
            }.onFailure { error ->
                if (error is QuotaHttpException && error.statusCode == 401) {
                    // 免 Key Cookie 失效，继续尝试用户 Token。
                } else {
                    // Any failure other than an HTTP 401, including non-HTTP exceptions, ends the
                    // attempt without falling back to the token.
                    throw error
                }
            }
        }

        val userToken = authSessionStore.getUserToken(endpoint.id)
        if (userToken != null) {
            val userId = authSessionStore.getUserId(endpoint.id)
            // A token without a user id fails before any network call.
            if (userId.isNullOrBlank()) {
                markAuthExpired(endpoint.id, "缺少控制台用户标识，请重新登录控制台。")
                throw NewApiAuthRequiredException("缺少控制台用户标识，请重新登录控制台。")
            }
            runCatching {
                newApiConsoleClient.fetchSelf(
                    endpoint = endpoint,
                    session = NewApiConsoleSession(userToken = userToken, userId = userId)
                )
            }.onSuccess { root ->
                persistUserIdIfPresent(endpoint.id, root)
                return SelfFetchResult(root, EndpointAuthMode.USER_ACCESS_TOKEN)
            }.onFailure { error ->
                if (error is QuotaHttpException && error.statusCode == 401) {
                    // The endpoint is marked EXPIRED before throwing, so the stored state already
                    // shows the failure when the caller sees the exception.
                    markAuthExpired(endpoint.id, "登录态已失效，请重新登录控制台。")
                    throw NewApiAuthRequiredException("登录态已失效，请重新登录控制台。")
                }
                throw error
            }
        }

        // Reached when neither credential is stored, or when the cookie got a 401 and no token is
        // stored.
        markAuthExpired(endpoint.id, "登录态已失效，请重新登录控制台。")
        throw NewApiAuthRequiredException("登录态已失效，请重新登录控制台。")
    }

    /**
     * If the status fetch fails or the payload is not an object, the stored features JSON is
     * parsed instead. The whole root, including any data wrapper, is kept as rawStatusJson, cut to
     * 2000 characters.
     */
    private suspend fun refreshedFeatures(endpoint: EndpointConfigEntity): DetectedPlatformFeatures {
        val statusRoot = runCatching { newApiConsoleClient.fetchStatus(endpoint) }.getOrNull()
            ?: return DetectedPlatformFeatures.fromJson(endpoint.detectedFeaturesJson)
        val statusJson = statusRoot.toString()
        // Example: {"data":{"quota_per_unit":"2"}} reads quotaPerUnit as 2.0 through numberAt's
        // string fallback. A root without "data" is read directly.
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
            rawStatusJson = statusJson.take(2000)
        )
    }

    private suspend fun persistDetectedFeatures(
        endpoint: EndpointConfigEntity,
        features: DetectedPlatformFeatures
    ): EndpointConfigEntity {
        // Compares the serialized form with the stored JSON; when they are equal, it skips the
        // write and returns the same entity.
        val json = DetectedPlatformFeatures.toJson(features)
        if (json == endpoint.detectedFeaturesJson) return endpoint
        val updated = endpoint.copy(
            detectedFeaturesJson = json,
            updatedAtEpochMillis = System.currentTimeMillis()
        )
        database.withTransaction {
            dao.upsertEndpoint(updated)
        }
        return updated
    }

    /**
     * requiresConsoleLogin carries saveEndpoint's invalidated flag.
     */
    data class SaveEndpointResult(
        val endpointId: String,
        val requiresConsoleLogin: Boolean,
    )

    /**
     * Pairs the self response with the credential type that produced it.
     */
    private data class SelfFetchResult(
        val root: JsonElement,
        val authMode: EndpointAuthMode,
    )

    /**
     * Arguments are passed positionally. The session type is always WEBVIEW_COOKIE, whichever
     * credential failed. The validation and expiry times are null, the presence flags come from
     * the secure store, and the message is stored as lastErrorMessage.
     */
    private suspend fun markAuthExpired(endpointId: String, message: String) {
        val now = System.currentTimeMillis()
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
        // Example: {"data":{"id":42}} gives "42" and {"id":" 7 "} gives "7". When "data" exists
        // but is not an object, the root itself is searched.
        val model = ((root as? JsonObject)?.get("data") as? JsonObject)
            ?: (root as? JsonObject)
            ?: error("\u771f\u5b9e\u989d\u5ea6\u63a5\u53e3\u8fd4\u56de\u5185\u5bb9\u4e0d\u662f\u6709\u6548 JSON \u5bf9\u8c61\u3002")
        // A JSON null id is a JsonPrimitive, so it passes this cast; both reads below then return
        // null and the last error fires.
        val primitive = model["id"] as? JsonPrimitive
            ?: error("\u63a7\u5236\u53f0\u6ca1\u6709\u8fd4\u56de\u7528\u6237 ID\uff0c\u65e0\u6cd5\u5efa\u7acb\u771f\u5b9e\u989d\u5ea6\u767b\u5f55\u6001\u3002")
        return primitive.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            ?: primitive.longOrNull?.toString()
            ?: error("\u63a7\u5236\u53f0\u8fd4\u56de\u7684\u7528\u6237 ID \u65e0\u6548\u3002")
    }

    /**
     * Extraction errors are swallowed, and the stored user id is overwritten only when the
     * response contains one.
     */
    private fun persistUserIdIfPresent(endpointId: String, root: JsonElement) {
        val userId = runCatching { extractNewApiUserId(root) }.getOrNull()
        if (userId != null) {
            authSessionStore.saveUserId(endpointId, userId)
        }
    }

    /**
     * Accepts JSON numbers or numeric strings: " 3.5 " gives 3.5, while "abc", a missing key or a
     * non-primitive value gives null.
     */
    private fun JsonObject.numberAt(name: String): Double? {
        val primitive = this[name] as? JsonPrimitive ?: return null
        return primitive.doubleOrNull ?: primitive.contentOrNull?.trim()?.toDoubleOrNull()
    }

    /**
     * A JSON null gives null; a number or boolean gives its text form.
     */
    private fun JsonObject.textAt(name: String): String? =
        (this[name] as? JsonPrimitive)?.contentOrNull

    /**
     * Example: "1" gives true, " 0 " gives false, "yes" gives null, and a missing key gives null.
     */
    private fun JsonObject.booleanAt(name: String): Boolean? {
        val primitive = this[name] as? JsonPrimitive ?: return null
        return primitive.booleanOrNull ?: when (primitive.contentOrNull?.trim()?.lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> null
        }
    }

    /**
     * Widget update failures are swallowed, so they never fail a save, delete or refresh.
     */
    private suspend fun refreshWidgets() {
        runCatching { QuotaWidget().updateAll(context) }
    }
}

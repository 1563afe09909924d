package com.valtevio.android.data.repository

import androidx.room.withTransaction
import com.valtevio.android.data.auth.SecureAuthSessionStore
import com.valtevio.android.data.local.AuthSessionEntity
import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.QuotaDao
import com.valtevio.android.data.local.QuotaDatabase
import com.valtevio.android.data.local.QuotaSnapshotEntity
import com.valtevio.android.data.network.NewApiConsoleQuotaMapper
import com.valtevio.android.notification.QuotaAlertNotifier
import com.valtevio.android.ui.logs.evaluateQuotaAlert
import com.valtevio.android.util.Formatting
import com.valtevio.android.util.QuotaDisplayFormatter

class QuotaRepository(
    private val database: QuotaDatabase,
    private val newApiConsoleQuotaMapper: NewApiConsoleQuotaMapper,
    private val authSessionStore: SecureAuthSessionStore,
    private val dao: QuotaDao,
    private val quotaAlertNotifier: QuotaAlertNotifier,
) {
    // Refreshes one New API console endpoint: fetches the self data and features,
    // stores the snapshot, history, auth session and refresh metadata in one
    // transaction, then raises any quota alert and refreshes the widgets.
    private suspend fun refreshNewApiConsoleEndpoint(endpoint: EndpointConfigEntity) {
        val fetchResult = fetchNewApiSelfWithBestSession(endpoint)
        val quota = newApiConsoleQuotaMapper.map(fetchResult.root)
        val detectedFeatures = refreshedFeatures(endpoint)
        val updatedEndpoint = persistDetectedFeatures(endpoint, detectedFeatures)
        val now = System.currentTimeMillis()
        // With no detected display type, the label is stored as an empty string.
        val quotaType = detectedFeatures.quotaDisplayType ?: ""
        // Unlimited totals show "无限". When formatUsd returns null, the plain quota format is used.
        // The daily fields hold the mapper's usedQuota.
        val snapshot = QuotaSnapshotEntity(
            endpointId = updatedEndpoint.id,
            endpointName = updatedEndpoint.name,
            totalQuota = quota.totalQuota,
            remainingQuota = quota.remainingQuota,
            dailyQuota = quota.usedQuota,
            platformLabel = "NEW_API_CONSOLE",
            isUnlimited = quota.isUnlimited,
            quotaTypeLabel = quotaType,
            totalText = if (quota.isUnlimited) "无限" else QuotaDisplayFormatter.formatUsd(quota.totalQuota, detectedFeatures) ?: Formatting.quota(quota.totalQuota),
            remainingText = QuotaDisplayFormatter.formatUsd(quota.remainingQuota, detectedFeatures) ?: Formatting.quota(quota.remainingQuota),
            dailyText = QuotaDisplayFormatter.formatUsd(quota.usedQuota, detectedFeatures) ?: Formatting.quota(quota.usedQuota),
            updatedAt = now,
        )
        // The snapshot, history row, auth session, READY state and refresh times are written
        // together, so if any write throws, none of them are kept.
        database.withTransaction {
            dao.upsertSnapshot(snapshot)
            dao.upsertQuotaHistory(createQuotaHistoryRecord(endpoint.id, snapshot.totalQuota, snapshot.remainingQuota, snapshot.dailyQuota, now))
            // The cookie and token flags are read from the store at write time, after the fetch
            // has run.
            dao.upsertAuthSession(
                AuthSessionEntity(
                    endpointId = updatedEndpoint.id,
                    authMode = fetchResult.authMode.name,
                    refreshedAt = now,
                    expiresAt = null,
                    hasCookie = authSessionStore.getCookie(updatedEndpoint.id) != null,
                    hasUserToken = authSessionStore.getUserToken(updatedEndpoint.id) != null,
                    refreshTokenMasked = "",
                ),
            )
            dao.updateAuthState(updatedEndpoint.id, "READY", now)
            dao.updateRefreshMetadata(updatedEndpoint.id, now, now)
        }
        // This runs only after the transaction commits, so a failed write raises no alert. It uses
        // the endpoint returned after the detected features were saved.
        handleQuotaAlert(updatedEndpoint, snapshot, now)
        refreshWidgets()
    }

    private suspend fun handleQuotaAlert(endpoint: EndpointConfigEntity, snapshot: QuotaSnapshotEntity, now: Long) {
        // A null decision means no alert, and the stored bucket is left unchanged.
        val decision = evaluateQuotaAlert(
            endpointId = endpoint.id,
            endpointName = endpoint.name,
            totalQuota = snapshot.totalQuota,
            remainingQuota = snapshot.remainingQuota,
            alertThresholdRatio = endpoint.quotaAlertThresholdRatio,
            lastAlertBucketKey = endpoint.lastAlertBucketKey,
        ) ?: return
        quotaAlertNotifier.notifyQuotaAlert(decision)
        // The bucket is recorded only after the notification is sent. If this write fails, a later
        // refresh may notify for the same bucket again.
        database.withTransaction {
            dao.updateAlertBucket(endpoint.id, decision.bucketKey, now)
        }
    }
}

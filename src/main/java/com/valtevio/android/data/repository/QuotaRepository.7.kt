package com.valtevio.android.data.repository

import androidx.room.withTransaction
import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.QuotaDao
import com.valtevio.android.data.local.QuotaDatabase
import com.valtevio.android.data.model.EndpointForm
import com.valtevio.android.data.model.EndpointHttpMethod
import com.valtevio.android.data.model.EndpointMode
import com.valtevio.android.data.network.QuotaApiClient
import com.valtevio.android.data.network.QuotaResponseMapper
import com.valtevio.android.util.Formatting
import com.valtevio.android.util.QuotaDisplayFormatter

class QuotaRepository(
    private val database: QuotaDatabase,
    private val dao: QuotaDao = database.quotaDao(),
    private val apiClient: QuotaApiClient = QuotaApiClient(),
    private val responseMapper: QuotaResponseMapper = QuotaResponseMapper()
) {
    suspend fun createSampleEndpointIfEmpty() {
        // Any stored endpoint, enabled or not, prevents the sample from being added.
        if (dao.getAllEndpoints().isNotEmpty()) return
        saveEndpoint(
            EndpointForm(
                displayName = "\u793a\u4f8b\u5165\u53e3",
                endpointUrl = "https://example.com/quota",
                apiKey = "sk-sample",
                requestMethod = EndpointHttpMethod.GET,
                totalQuotaPath = "data.total",
                remainingQuotaPath = "data.remaining",
                dailyQuotaPath = "data.today",
                usageLogPath = "data.logs",
                usageAmountField = "amount",
                usageModelField = "model",
                usageTimeField = "time",
                isEnabled = true
            )
        )
    }

    // Console endpoints use their own refresh path; all others are fetched and mapped here.
    private suspend fun refreshEndpoint(endpoint: EndpointConfigEntity) {
        // Console endpoints return here, skipping the fetch, the writes, alerts and widget refresh
        // below.
        if (EndpointMode.from(endpoint.endpointMode) == EndpointMode.CONSOLE_REAL_QUOTA) {
            refreshNewApiConsoleEndpoint(endpoint)
            return
        }
        val detectedFeatures = refreshedFeatures(endpoint)
        val enrichedEndpoint = persistDetectedFeatures(endpoint, detectedFeatures)
        val payload = responseMapper.map(endpoint, apiClient.fetchJson(enrichedEndpoint))
        // The payload's own timestamp, not the device clock, stamps the history record and both
        // refresh-metadata times.
        val now = payload.snapshot.updatedAtEpochMillis
        val baseSnapshot = payload.snapshot
        // Each quota text uses the USD form when formatUsd returns a value, otherwise the plain
        // quota format.
        val snapshot = baseSnapshot.copy(
            quotaDisplayType = detectedFeatures.quotaDisplayType.orEmpty(),
            totalQuotaText = QuotaDisplayFormatter.formatUsd(payload.snapshot.totalQuota, detectedFeatures)
                ?: Formatting.quota(payload.snapshot.totalQuota),
            remainingQuotaText = QuotaDisplayFormatter.formatUsd(payload.snapshot.remainingQuota, detectedFeatures)
                ?: Formatting.quota(payload.snapshot.remainingQuota),
            dailyQuotaText = QuotaDisplayFormatter.formatUsd(payload.snapshot.dailyQuota, detectedFeatures)
                ?: Formatting.quota(payload.snapshot.dailyQuota)
        )
        // Snapshot, history record and refresh metadata are committed together, so a failure
        // part-way leaves none of them written.
        database.withTransaction {
            dao.upsertSnapshot(snapshot)
            val history = createQuotaHistoryRecord(
                endpointId = endpoint.id,
                totalQuota = snapshot.totalQuota,
                remainingQuota = snapshot.remainingQuota,
                dailyQuota = snapshot.dailyQuota,
                recordedAtEpochMillis = now
            )
            dao.upsertQuotaHistory(history)
            dao.updateRefreshMetadata(endpoint.id, now, now)
        }
        // Runs only after the transaction commits; if any write throws, no alert is raised and
        // widgets are not refreshed.
        handleQuotaAlert(endpoint, snapshot, now)
        refreshWidgets()
    }

}

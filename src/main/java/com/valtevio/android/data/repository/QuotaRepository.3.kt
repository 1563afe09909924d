package com.valtevio.android.data.repository

import androidx.room.withTransaction
import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.QuotaDao
import com.valtevio.android.data.local.QuotaDatabase
import com.valtevio.android.data.model.EndpointAuthState
import com.valtevio.android.data.model.EndpointAutoConfigurator
import com.valtevio.android.data.model.EndpointForm
import com.valtevio.android.data.model.EndpointMode
import java.util.UUID

class QuotaRepository(
    private val dao: QuotaDao,
    private val database: QuotaDatabase,
    private val endpointAutoConfigurator: EndpointAutoConfigurator
) {
    suspend fun saveEndpoint(form: EndpointForm, editingId: String? = null): SaveEndpointResult {
        val configuredForm = endpointAutoConfigurator.configure(form)
        // Runs before the transaction, so a rejected form never touches the database.
        validateConfiguredEndpoint(configuredForm)
        val now = System.currentTimeMillis()
        var result: SaveEndpointResult? = null
        database.withTransaction {
            val existingEndpoints = dao.getAllEndpoints()
            // An editingId with no stored row is saved as a new endpoint under that id.
            val existingEntity = editingId?.let { dao.getEndpointById(it) }
            val id = editingId ?: UUID.randomUUID().toString()
            val isConsoleReal = configuredForm.endpointMode == EndpointMode.CONSOLE_REAL_QUOTA
            // Stored URLs are trimmed, so the form value is trimmed before comparing.
            val baseUrlChanged = existingEntity != null && existingEntity.baseUrl != configuredForm.baseUrl.trim()
            // Login stays READY only for a console endpoint whose stored state was READY and whose
            // base URL is unchanged, so a new console endpoint always starts as REQUIRED.
            val authReady = isConsoleReal && !baseUrlChanged && existingEntity?.authState == EndpointAuthState.READY.name
            val nextAuthState = when {
                authReady -> EndpointAuthState.READY
                isConsoleReal -> EndpointAuthState.REQUIRED
                else -> EndpointAuthState.NONE
            }
            // True whenever a console endpoint now needs a login, including a newly added one.
            val invalidated = isConsoleReal && !authReady
            // A new endpoint becomes active when none is active; the only active endpoint stays active.
            val wantsActive = configuredForm.isActive ||
                (existingEntity == null && existingEndpoints.none { it.isActive }) ||
                (existingEntity?.isActive == true && existingEndpoints.count { it.isActive } <= 1)
            // Never blank: the stored key wins, then the form's key, then the endpoint id, so the
            // key survives later edits.
            val stableSessionKey = existingEntity?.authSessionKey?.takeIf { it.isNotBlank() }
                ?: configuredForm.authSessionKey.takeIf { it.isNotBlank() }
                ?: id
            // Keeps the stored alert bucket so editing an endpoint does not reset its alert state.
            val preservedAlertKey = existingEntity?.lastAlertBucketKey?.takeIf { it.isNotBlank() }
                ?: configuredForm.lastAlertBucketKey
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
            dao.upsertEndpoint(endpointEntity)
            val refreshedEndpoints = dao.getAllEndpoints()
            // When this endpoint is not wanted active, the first active endpoint is kept, or else
            // the first stored one, so some endpoint is chosen whenever any exist.
            val activeId = when {
                wantsActive -> endpointEntity.id
                else -> refreshedEndpoints.firstOrNull { it.isActive }?.id ?: refreshedEndpoints.firstOrNull()?.id
            }
            activeId?.let { dao.activateOnly(it, now) }
            result = SaveEndpointResult(id, invalidated)
        }
        // Runs only after the transaction has committed.
        refreshWidgets()
        syncCloudSilently()
        return checkNotNull(result) { "保存入口失败。" }
    }

}

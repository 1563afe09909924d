/*
 * Holds one endpoint's settings as a flat, immutable record: request shape, JSON-style paths into
 * quota and log responses, auth and mode settings, an alert threshold and epoch-millisecond
 * timestamps.
 */
package com.valtevio.android.data.local

/**
 * Mode, auth and platform values are plain strings with defaults rather than enums, so any text is
 * accepted; the alert ratio defaults to 0.2f, and only lastRefreshAtEpochMillis may be null.
 */
data class EndpointConfigEntity(
    val id: String,
    val name: String,
    val url: String,
    val apiKey: String,
    val platformType: String = "GENERIC",
    val endpointMode: String = "LOCAL_TOKEN_QUOTA",
    val authMode: String = "API_KEY",
    val baseUrl: String = "",
    val consoleUrl: String = "",
    val loginUrl: String = "",
    val authState: String = "NONE",
    val authSessionKey: String = "",
    val detectedFeaturesJson: String = "",
    val httpMethod: String,
    val headersText: String,
    val bodyTemplate: String,
    val totalQuotaPath: String,
    val remainingQuotaPath: String,
    val dailyQuotaPath: String,
    val logsArrayPath: String,
    val logAmountPath: String,
    val logModelPath: String,
    val logTimePath: String,
    val quotaAlertThresholdRatio: Float = 0.2f,
    val lastAlertBucketKey: String = "",
    val isActive: Boolean,
    val lastRefreshAtEpochMillis: Long?,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)

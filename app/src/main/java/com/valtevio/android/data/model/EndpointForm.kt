/*
 * Holds the editable settings of one endpoint as an immutable value, with defaults that describe a
 * blank form. The companion's from builds a form from a stored EndpointConfigEntity. It decodes
 * the entity's stored mode, type, auth and method values through each enum's own from, and copies
 * the other fields unchanged.
 */
package com.valtevio.android.data.model

import com.valtevio.android.data.local.EndpointConfigEntity

/**
 * A default-constructed form uses the GENERIC platform, LOCAL_TOKEN_QUOTA mode, API_KEY auth, GET,
 * empty strings, an alert ratio of 0.2 and isActive false. Being a data class, it gets copy for
 * single-field edits and value-based equality.
 */
data class EndpointForm(
    val name: String = "",
    val url: String = "",
    val apiKey: String = "",
    val hasQuotaQueryWebsite: Boolean = true,
    val platformType: EndpointPlatformType = EndpointPlatformType.GENERIC,
    val endpointMode: EndpointMode = EndpointMode.LOCAL_TOKEN_QUOTA,
    val authMode: EndpointAuthMode = EndpointAuthMode.API_KEY,
    val baseUrl: String = "",
    val consoleUrl: String = "",
    val loginUrl: String = "",
    val authState: EndpointAuthState = EndpointAuthState.NONE,
    val authSessionKey: String = "",
    val detectedFeaturesJson: String = "",
    val httpMethod: EndpointHttpMethod = EndpointHttpMethod.GET,
    val headersText: String = "",
    val bodyTemplate: String = "",
    val totalQuotaPath: String = "",
    val remainingQuotaPath: String = "",
    val dailyQuotaPath: String = "",
    val logsArrayPath: String = "",
    val logAmountPath: String = "",
    val logModelPath: String = "",
    val logTimePath: String = "",
    val quotaAlertThresholdRatio: Float = 0.2f,
    val lastAlertBucketKey: String = "",
    val isActive: Boolean = false
) {
    companion object {
        /**
         * hasQuotaQueryWebsite is not read from the entity but derived from its decoded endpoint
         * mode. A mode that decodes to CONSOLE_REAL_QUOTA gives false, and any other mode gives
         * true, so a stored value of the default constructor's true is not kept for console
         * endpoints. EndpointMode.from runs twice on the same stored value, once for this flag and
         * once for endpointMode.
         */
        fun from(entity: EndpointConfigEntity): EndpointForm {
            return EndpointForm(
                name = entity.name,
                url = entity.url,
                apiKey = entity.apiKey,
                hasQuotaQueryWebsite = EndpointMode.from(entity.endpointMode) != EndpointMode.CONSOLE_REAL_QUOTA,
                platformType = EndpointPlatformType.from(entity.platformType),
                endpointMode = EndpointMode.from(entity.endpointMode),
                authMode = EndpointAuthMode.from(entity.authMode),
                baseUrl = entity.baseUrl,
                consoleUrl = entity.consoleUrl,
                loginUrl = entity.loginUrl,
                authState = EndpointAuthState.from(entity.authState),
                authSessionKey = entity.authSessionKey,
                detectedFeaturesJson = entity.detectedFeaturesJson,
                httpMethod = EndpointHttpMethod.from(entity.httpMethod),
                headersText = entity.headersText,
                bodyTemplate = entity.bodyTemplate,
                totalQuotaPath = entity.totalQuotaPath,
                remainingQuotaPath = entity.remainingQuotaPath,
                dailyQuotaPath = entity.dailyQuotaPath,
                logsArrayPath = entity.logsArrayPath,
                logAmountPath = entity.logAmountPath,
                logModelPath = entity.logModelPath,
                logTimePath = entity.logTimePath,
                quotaAlertThresholdRatio = entity.quotaAlertThresholdRatio,
                lastAlertBucketKey = entity.lastAlertBucketKey,
                isActive = entity.isActive
            )
        }
    }
}

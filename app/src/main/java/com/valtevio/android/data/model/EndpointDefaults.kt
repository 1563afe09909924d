/*
 * Rewrites endpoint settings whose URL host matches a pinned host into a fixed local-token quota
 * configuration, and otherwise only normalizes the URL. The form overload does the rewrite. The
 * entity overload checks the host, converts the entity to a form, runs the form overload and
 * copies the results back, storing enums by name. Every path normalizes the URL first, so input
 * without a scheme can still be parsed by OkHttp.
 */
package com.valtevio.android.data.model

import com.valtevio.android.data.local.EndpointConfigEntity
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Rewrites endpoints that point at the pinned local-token host to the built-in quota settings.
 */
object EndpointDefaults {
    const val HUAWEI_BASE_URL: String = ""

    private const val HUAWEI_HOST: String = ""
    private const val HUAWEI_QUOTA_PATH: String = "/api/usage/token/"

    /**
     * The URL is normalized before parsing, so "host/x" without a scheme still parses; a URL
     * OkHttp cannot parse is never treated as pinned.
     */
    fun isPinnedLocalTokenHost(url: String): Boolean {
        val httpUrl = normalizedUrl(url).toHttpUrlOrNull() ?: return false
        return httpUrl.host == HUAWEI_HOST
    }

    fun apply(form: EndpointForm): EndpointForm {
        val normalizedUrl = normalizedUrl(form.url)
        // A URL that cannot be parsed keeps every other field and only receives the normalized
        // URL.
        val identity = normalizedUrl.toHttpUrlOrNull() ?: return form.copy(url = normalizedUrl)
        if (identity.host != HUAWEI_HOST) return form.copy(url = normalizedUrl)

        val baseUrl = huaweiBaseUrl(normalizedUrl)
        // A blank name falls back to the display-name constant, the session key, headers and body
        // are cleared, and the three quota JSON paths are fixed.
        return form.copy(
            name = form.name.ifBlank { HUAWEI_DISPLAY_NAME },
            url = huaweiQuotaUrl(normalizedUrl),
            isActive = true,
            platformType = EndpointPlatformType.NEW_API,
            endpointMode = EndpointMode.LOCAL_TOKEN_QUOTA,
            authMode = EndpointAuthMode.API_KEY,
            baseUrl = baseUrl,
            consoleUrl = appendPath(baseUrl, "/console"),
            loginUrl = appendPath(baseUrl, "/login"),
            authState = EndpointAuthState.NONE,
            authSessionKey = "",
            detectedFeaturesJson = form.detectedFeaturesJson,
            httpMethod = EndpointHttpMethod.GET,
            headersText = "",
            bodyTemplate = "",
            totalQuotaPath = "data.total_granted",
            remainingQuotaPath = "data.total_available",
            dailyQuotaPath = "data.total_used",
        )
    }

    fun apply(entity: EndpointConfigEntity): EndpointConfigEntity {
        if (!isPinnedLocalTokenHost(entity.url)) {
            return entity.copy(url = normalizedUrl(entity.url))
        }
        val form = apply(EndpointForm.from(entity))
        // An entity's own detectedFeaturesJson is kept unless it is blank; all other fields are
        // taken from the rewritten form.
        return entity.copy(
            name = form.name,
            url = form.url,
            platformType = form.platformType.name,
            endpointMode = form.endpointMode.name,
            authMode = form.authMode.name,
            baseUrl = form.baseUrl,
            consoleUrl = form.consoleUrl,
            loginUrl = form.loginUrl,
            authState = form.authState.name,
            authSessionKey = form.authSessionKey,
            detectedFeaturesJson = entity.detectedFeaturesJson.ifBlank { form.detectedFeaturesJson },
            httpMethod = form.httpMethod.name,
            headersText = form.headersText,
            bodyTemplate = form.bodyTemplate,
            totalQuotaPath = form.totalQuotaPath,
            remainingQuotaPath = form.remainingQuotaPath,
            dailyQuotaPath = form.dailyQuotaPath,
            quotaAlertThresholdRatio = form.quotaAlertThresholdRatio,
            lastAlertBucketKey = form.lastAlertBucketKey,
        )
    }

    private fun normalizedUrl(rawUrl: String): String {
        val trimmed = rawUrl.trim()
        // Blank input stays empty instead of becoming a bare scheme.
        if (trimmed.isEmpty()) return trimmed
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            "https://$trimmed"
        }
    }

    private fun huaweiQuotaUrl(rawUrl: String): String {
        val httpUrl = rawUrl.toHttpUrlOrNull() ?: return rawUrl
        // A URL already on the quota path is returned unchanged, with its query; any other path is
        // replaced by the quota path.
        if (httpUrl.encodedPath.trim(*charArrayOf()) == HUAWEI_QUOTA_PATH.trim(*charArrayOf())) return httpUrl.toString()
        return appendPath(httpUrl, HUAWEI_QUOTA_PATH)
    }

    private fun huaweiBaseUrl(rawUrl: String): String {
        val httpUrl = rawUrl.toHttpUrlOrNull() ?: return rawUrl.trim().removeSuffix("/")
        return httpUrl.newBuilder()
            .encodedPath("/")
            .query(null)
            .fragment(null)
            .build()
            .toString()
            .trimEnd(*charArrayOf())
    }

    private fun appendPath(rawUrl: String, path: String): String {
        // Unparseable input gets the path concatenated onto the raw string.
        val httpUrl = rawUrl.toHttpUrlOrNull() ?: return rawUrl.trimEnd(*charArrayOf()) + path
        return appendPath(httpUrl, path)
    }

    private fun appendPath(httpUrl: HttpUrl, path: String): String {
        return httpUrl.newBuilder()
            .encodedPath(path)
            .query(null)
            .fragment(null)
            .build()
            .toString()
    }

    private const val HUAWEI_DISPLAY_NAME: String = ""
}

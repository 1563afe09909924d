/*
 * Fills in an endpoint form by probing the entered site over HTTP. configure first applies
 * EndpointDefaults, then either tries token-usage URLs with the user's key or checks /api/status
 * and /console pages to recognize a New API console. A match rewrites the form with root, console
 * and login URLs, plus quota field mappings or detected status features. A lenient Json parser is
 * shared by the parsing helpers, and each probe failure counts as a miss rather than an error. URL
 * helpers expand scheme-less input into https and then http variants, and rebuild paths on the
 * site root.
 */
package com.valtevio.android.data.model

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class EndpointAutoConfigurator(
    private val probeClient: EndpointProbeClient
) {
    /**
     * Parsing tolerates extra keys and loose syntax, so status and usage bodies with additional
     * fields still parse; real parse failures are still caught by runCatching at each call site.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Decides in this order: a pinned local token host returns the defaults unprobed; a form
     * without a quota query website goes to console-only setup; otherwise token-usage candidates
     * are probed, then console detection runs. If nothing matches, the defaulted form is returned
     * only when it has complete quota mappings, otherwise IllegalStateException is thrown.
     */
    suspend fun configure(form: EndpointForm): EndpointForm {
        val result = EndpointDefaults.apply(form)
        if (EndpointDefaults.isPinnedLocalTokenHost(form.url)) {
            return result
        }
        if (!result.hasQuotaQueryWebsite) {
            return configureConsoleOnly(result)
        }
        // Forms that already carry complete quota mappings are only probed when their URL points at a site root or console page.
        val shouldProbeForCompleted = !hasQuotaMappings(result) || shouldProbeConfiguredForm(result.url)
        val baseUrls = normalizedBaseUrls(
            rawUrl = if (form.url.trim().startsWith("http://") || form.url.trim().startsWith("https://")) {
                result.url
            } else {
                form.url
            }
        )
        // Blank or unparseable input throws here, before any probe; firstUrl is used only as the
        // host fallback for the display name.
        val firstUrl = baseUrls.firstOrNull()?.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("查询入口 URL 无效。")

        if (shouldProbeForCompleted) {
            val candidates = candidateUrls(baseUrls)
            for (candidate in candidates) {
                // The key goes over plain http only when the user typed the http:// scheme.
                if (candidate.startsWith("http://") && !form.url.trim().startsWith("http://")) continue
                // Exceptions from the probe are swallowed, and non-2xx statuses fall through to
                // the next candidate.
                val response = runCatching { probeClient.get(candidate, form.apiKey) }.getOrNull() ?: continue
                if (response.statusCode in 200..299) {
                    if (isNewApiTokenUsageResponse(response.body)) {
                        // Built from the original form rather than result, so values set by the
                        // defaults are overwritten; the three quota paths name the same data keys
                        // that isNewApiTokenUsageResponse required, with the daily path reading
                        // total_used.
                        return form.copy(
                            name = form.name.ifBlank { displayName(firstUrl.host) },
                            url = candidate,
                            platformType = EndpointPlatformType.NEW_API,
                            endpointMode = EndpointMode.LOCAL_TOKEN_QUOTA,
                            authMode = EndpointAuthMode.API_KEY,
                            baseUrl = rootBaseUrl(candidate),
                            consoleUrl = consoleUrl(rootBaseUrl(candidate)),
                            loginUrl = loginUrl(rootBaseUrl(candidate)),
                            authState = EndpointAuthState.NONE,
                            httpMethod = EndpointHttpMethod.GET,
                            headersText = form.headersText.ifBlank { "" },
                            bodyTemplate = form.bodyTemplate.ifBlank { "" },
                            totalQuotaPath = "data.total_granted",
                            remainingQuotaPath = "data.total_available",
                            dailyQuotaPath = "data.total_used"
                        )
                    }
                }
            }

            // Reached only when no candidate returned a usage body with all three totals.
            val newApiConsole = detectNewApiConsole(baseUrls)
            if (newApiConsole != null) {
                val root = newApiConsole.baseUrl
                // Switches to console mode with cookie auth marked REQUIRED and
                // hasQuotaQueryWebsite cleared, storing the detected features as JSON.
                return form.copy(
                    name = form.name.ifBlank { displayName(root.toHttpUrlOrNull()?.host ?: firstUrl.host) },
                    url = newApiConsole.consoleUrl,
                    hasQuotaQueryWebsite = false,
                    platformType = EndpointPlatformType.NEW_API,
                    endpointMode = EndpointMode.CONSOLE_REAL_QUOTA,
                    authMode = EndpointAuthMode.WEBVIEW_COOKIE,
                    baseUrl = root,
                    consoleUrl = newApiConsole.consoleUrl,
                    loginUrl = newApiConsole.loginUrl,
                    authState = EndpointAuthState.REQUIRED,
                    authSessionKey = form.authSessionKey.ifBlank { "" },
                    detectedFeaturesJson = DetectedPlatformFeatures.toJson(newApiConsole.features),
                    httpMethod = EndpointHttpMethod.GET,
                    headersText = form.headersText.ifBlank { "" },
                    bodyTemplate = form.bodyTemplate.ifBlank { "" }
                )
            }
        }
        // Also covers the case where probing was skipped: a form with complete mappings is
        // returned as defaulted.
        if (!hasQuotaMappings(result)) {
            throw IllegalStateException("没有找到支持 sk Key 查询额度的接口，请确认该站点开放了额度查询 API。")
        }

        return result
    }

    /**
     * Never fails for lack of detection: if no console is recognized it still assumes a console
     * under the site root, keeping the existing detectedFeaturesJson.
     */
    private suspend fun configureConsoleOnly(form: EndpointForm): EndpointForm {
        val baseUrls = normalizedBaseUrls(rawUrl = form.url)
        val firstUrl = baseUrls.firstOrNull()?.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("查询入口 URL 无效。")
        val detected = detectNewApiConsole(baseUrls)
        if (detected != null) {
            return form.copy(
                name = form.name.ifBlank { displayName(detected.baseUrl.toHttpUrlOrNull()?.host ?: firstUrl.host) },
                url = detected.consoleUrl,
                hasQuotaQueryWebsite = false,
                platformType = EndpointPlatformType.NEW_API,
                endpointMode = EndpointMode.CONSOLE_REAL_QUOTA,
                authMode = EndpointAuthMode.WEBVIEW_COOKIE,
                baseUrl = detected.baseUrl,
                consoleUrl = detected.consoleUrl,
                loginUrl = detected.loginUrl,
                authState = EndpointAuthState.REQUIRED,
                authSessionKey = form.authSessionKey.ifBlank { "" },
                detectedFeaturesJson = DetectedPlatformFeatures.toJson(detected.features),
                httpMethod = EndpointHttpMethod.GET,
                headersText = form.headersText.ifBlank { "" },
                bodyTemplate = form.bodyTemplate.ifBlank { "" }
            )
        }
        // Here form.url is parsed as typed, so input without an http or https scheme ends in
        // IllegalArgumentException.
        val root = normalizeRootUrl(form.url)
            ?: throw IllegalArgumentException("查询入口 URL 无效。")
        return form.copy(
            name = form.name.ifBlank { displayName(firstUrl.host) },
            url = consoleUrl(root),
            hasQuotaQueryWebsite = false,
            platformType = EndpointPlatformType.NEW_API,
            endpointMode = EndpointMode.CONSOLE_REAL_QUOTA,
            authMode = EndpointAuthMode.WEBVIEW_COOKIE,
            baseUrl = root,
            consoleUrl = consoleUrl(root),
            loginUrl = loginUrl(root),
            authState = EndpointAuthState.REQUIRED,
            authSessionKey = form.authSessionKey.ifBlank { "" },
            detectedFeaturesJson = form.detectedFeaturesJson,
            httpMethod = EndpointHttpMethod.GET,
            headersText = form.headersText.ifBlank { "" },
            bodyTemplate = form.bodyTemplate.ifBlank { "" }
        )
    }

    /**
     * All four fields must be non-blank; a blank URL alone makes the form count as unmapped.
     */
    private fun hasQuotaMappings(form: EndpointForm): Boolean {
        return form.url.isNotBlank() &&
            form.totalQuotaPath.isNotBlank() &&
            form.remainingQuotaPath.isNotBlank() &&
            form.dailyQuotaPath.isNotBlank()
    }

    /**
     * Bases that fail to parse contribute nothing, and distinct drops repeated URLs from repeated
     * bases.
     */
    private fun candidateUrls(baseUrls: List<String>): List<String> {
        return baseUrls.flatMap { rawBase ->
            val base = rawBase.toHttpUrlOrNull() ?: return@flatMap emptyList<String>()
            listOf(
                base.newBuilder().encodedPath("/api/usage/token/").query(null).fragment(null).build().toString(),
                base.newBuilder().encodedPath("/api/usage/token").query(null).fragment(null).build().toString()
            )
        }.distinct()
    }

    private fun shouldProbeConfiguredForm(url: String): Boolean {
        val parsed = url.toHttpUrlOrNull() ?: return false
        val path = parsed.encodedPath.trim('/').lowercase(Locale.US)
        return path.isBlank() || path == "console" || path == "login" || path == "api/usage/token"
    }

    /**
     * Roots follow baseUrls order, so https is tried before http, and the first root that matches
     * wins. Per root, /api/status is checked first and /console HTML second, both sent with an
     * empty key.
     */
    private suspend fun detectNewApiConsole(baseUrls: List<String>): NewApiDetection? {
        val roots = baseUrls.mapNotNull { normalizeRootUrl(it) }.distinct()
        for (root in roots) {
            val statusUrl = appendPath(root, "/api/status")
            // An unreachable status endpoint skips this root entirely.
            val statusResponse = runCatching { probeClient.get(statusUrl, "") }.getOrNull() ?: continue
            if (statusResponse.statusCode in 200..299 && isNewApiStatus(statusResponse)) {
                return NewApiDetection(
                    baseUrl = root,
                    consoleUrl = consoleUrl(root),
                    loginUrl = loginUrl(root),
                    features = featuresFromStatus(statusResponse.body)
                )
            }
            // A failed console request gives null here and the loop moves on to the next root.
            val consoleResponse = runCatching { probeClient.get(consoleUrl(root), "") }.getOrNull()
            if (consoleResponse != null && consoleResponse.statusCode in 200..299 && isNewApiHtml(consoleResponse)) {
                return NewApiDetection(
                    baseUrl = root,
                    consoleUrl = consoleUrl(root),
                    loginUrl = loginUrl(root),
                    features = DetectedPlatformFeatures(rawStatusJson = consoleResponse.body.take(500))
                )
            }
        }
        return null
    }

    /**
     * Either the version header or one of four known status keys is enough; keys are looked up
     * inside a "data" object when present, else at the top level, so {"data":{"quota_per_unit":1}}
     * counts.
     */
    private fun isNewApiStatus(response: ProbeResponse): Boolean {
        if (response.headers.any { it.key.equals("X-New-Api-Version", ignoreCase = true) }) {
            return true
        }
        val root = runCatching { json.parseToJsonElement(response.body) }.getOrNull()
            ?.jsonObjectOrNull() ?: return false
        val data = root["data"] as? JsonObject ?: root
        return data.containsKey("quota_per_unit") ||
            data.containsKey("quota_display_type") ||
            data.containsKey("display_in_currency") ||
            data.containsKey("custom_currency_symbol")
    }

    /**
     * Both lowercase substrings may appear anywhere in the body; they need not be in the same tag.
     */
    private fun isNewApiHtml(response: ProbeResponse): Boolean {
        if (response.headers.any { it.key.equals("X-New-Api-Version", ignoreCase = true) }) {
            return true
        }
        val html = response.body.lowercase(Locale.US)
        return html.contains("generator") && html.contains("new-api")
    }

    /**
     * An unparseable or non-object body yields only the raw text, cut to 2000 characters; absent
     * keys leave their feature null.
     */
    private fun featuresFromStatus(body: String): DetectedPlatformFeatures {
        val root = runCatching { json.parseToJsonElement(body) }.getOrNull()
            ?.jsonObjectOrNull() ?: return DetectedPlatformFeatures(rawStatusJson = body.take(2000))
        val data = root["data"] as? JsonObject ?: root
        return DetectedPlatformFeatures(
            quotaPerUnit = data.numberAt("quota_per_unit"),
            quotaDisplayType = data.textAt("quota_display_type"),
            displayInCurrency = data.booleanAt("display_in_currency"),
            customCurrencySymbol = data.textAt("custom_currency_symbol"),
            customCurrencyExchangeRate = data.numberAt("custom_currency_exchange_rate"),
            usdExchangeRate = data.numberAt("usd_exchange_rate"),
            rawStatusJson = body.take(2000)
        )
    }

    /**
     * Only key presence is checked, not the value types; a non-object top level or a missing
     * "data" object returns false.
     */
    private fun isNewApiTokenUsageResponse(body: String): Boolean {
        val element = runCatching { json.parseToJsonElement(body) }.getOrElse { return false }
        val data = element.objectAt("data") ?: return false
        return data.containsKey("total_granted") &&
            data.containsKey("total_used") &&
            data.containsKey("total_available")
    }

    private fun JsonElement.objectAt(key: String): JsonObject? {
        return (this as? JsonObject)?.get(key) as? JsonObject
    }

    private fun JsonElement.jsonObjectOrNull(): JsonObject? {
        return this as? JsonObject
    }

    /**
     * An empty list makes both callers throw their invalid-URL error.
     */
    private fun normalizedBaseUrls(rawUrl: String): List<String> {
        val trimmed = rawUrl.trim()
        if (trimmed.isEmpty()) return emptyList()
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            return listOf("https://$trimmed", "http://$trimmed")
        }
        return listOf(trimmed)
    }

    private fun normalizeRootUrl(rawUrl: String): String? {
        val url = rawUrl.trim().removeSuffix("/").toHttpUrlOrNull() ?: return null
        return url.newBuilder().encodedPath("/").query(null).fragment(null).build().toString().trimEnd(*charArrayOf())
    }

    /**
     * Falls back to the raw string when it cannot be parsed, so the console and login URLs are
     * then built by plain concatenation in appendPath.
     */
    private fun rootBaseUrl(rawUrl: String): String {
        return normalizeRootUrl(rawUrl) ?: rawUrl
    }

    private fun appendPath(baseUrl: String, path: String): String {
        val base = baseUrl.toHttpUrlOrNull() ?: return baseUrl.trimEnd(*charArrayOf()) + path
        return base.newBuilder().encodedPath(path).query(null).fragment(null).build().toString()
    }

    private fun consoleUrl(baseUrl: String): String = appendPath(baseUrl, "/console")

    private fun loginUrl(baseUrl: String): String = appendPath(baseUrl, "/login")

    /**
     * Takes the first host label, turns hyphens and underscores into spaces and capitalizes the
     * first letter: "my-relay.example.com" becomes "My relay".
     */
    private fun displayName(host: String): String {
        if (host.matches(Regex(""))) return host
        return host.substringBefore('.')
            .replace('-', ' ')
            .replace('_', ' ')
            .replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase(Locale.getDefault()) else char.toString() }
    }

    /**
     * Accepts JSON numbers or numeric strings such as " 7.3 "; objects, arrays and non-numeric
     * text give null.
     */
    private fun JsonObject.numberAt(key: String): Double? {
        val primitive = this[key] as? JsonPrimitive ?: return null
        return primitive.doubleOrNull ?: primitive.contentOrNull?.trim()?.toDoubleOrNull()
    }

    private fun JsonObject.textAt(key: String): String? {
        val primitive = this[key] as? JsonPrimitive ?: return null
        return primitive.contentOrNull
    }

    /**
     * Accepts 1/0 and true/false in any case, quoted or not; anything else gives null rather than
     * false.
     */
    private fun JsonObject.booleanAt(key: String): Boolean? {
        val content = (this[key] as? JsonPrimitive)?.contentOrNull ?: return null
        return when (content.trim().lowercase(Locale.US)) {
            "1", "true" -> true
            "0", "false" -> false
            else -> null
        }
    }

    /**
     * Carries a recognized console from detectNewApiConsole back to both configure paths, which
     * copy its fields into the form.
     */
    private data class NewApiDetection(
        val baseUrl: String,
        val consoleUrl: String,
        val loginUrl: String,
        val features: DetectedPlatformFeatures
    )
}

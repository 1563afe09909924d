/*
 * Pure helpers for the console login flow. They pick which URL to open first, decide whether a
 * page should trigger a session check, and list the URLs to query for cookies. For cookies, each
 * candidate is trimmed, parsed and stripped of query and fragment, then joined by its origin root,
 * keeping first-seen order without duplicates.
 */
package com.valtevio.android.ui.home

import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Returns the first non-blank of loginUrl and consoleUrl; fallbackUrl is returned unchanged, even
 * if blank.
 */
internal fun resolveConsoleLoginEntryUrl(
    loginUrl: String,
    consoleUrl: String,
    fallbackUrl: String,
): String {
    if (loginUrl.isNotBlank()) return loginUrl
    if (consoleUrl.isNotBlank()) return consoleUrl
    return fallbackUrl
}

internal fun shouldValidateConsoleSession(pageUrl: String): Boolean {
    val normalizedUrl = pageUrl.trim().lowercase(Locale.US)
    if (normalizedUrl.isBlank()) return false
    return "/login" !in normalizedUrl
}

internal fun buildConsoleCookieLookupUrls(
    currentPageUrl: String,
    baseUrl: String,
    consoleUrl: String,
    loginUrl: String,
    fallbackUrl: String,
): List<String> {
    // Add an origin-root variant of each URL so cookies stored at the origin level
    // are found as well as those on the exact path.
    return sequenceOf(
        currentPageUrl,
        baseUrl,
        consoleUrl,
        loginUrl,
        fallbackUrl,
    ).flatMap { rawUrl ->
        expandConsoleCookieLookupUrls(rawUrl)
    }.distinct().toList()
}

private fun expandConsoleCookieLookupUrls(rawUrl: String): Sequence<String> {
    val normalizedUrl = normalizeConsoleCookieLookupUrl(rawUrl) ?: return emptySequence()
    val originRootUrl = normalizedUrl.toHttpUrlOrNull()
        ?.newBuilder()
        ?.encodedPath("/")
        ?.query(null)
        ?.fragment(null)
        ?.build()
        ?.toString()
    // An unparseable URL yields nothing; when the URL already is the origin root, distinct() later
    // drops the repeat.
    return sequenceOf(normalizedUrl, originRootUrl.orEmpty()).filter { it.isNotBlank() }
}

private fun normalizeConsoleCookieLookupUrl(rawUrl: String): String? {
    val trimmedUrl = rawUrl.trim()
    if (trimmedUrl.isBlank()) return null
    val httpUrl = trimmedUrl.toHttpUrlOrNull() ?: return null
    return httpUrl.newBuilder()
        .query(null)
        .fragment(null)
        .build()
        .toString()
}

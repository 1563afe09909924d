/*
 * Turns manifest JSON text into an AppUpdateManifest leniently: each field goes through a helper
 * that yields an empty string, zero, false or an empty list when the key is missing or its value
 * is null or unparsable, so a sparse manifest still builds. Malformed JSON or a non-object root
 * still throws.
 */
package com.valtevio.android.data.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

fun parseUpdateManifest(rawJson: String): AppUpdateManifest {
    val item = Json.parseToJsonElement(rawJson).jsonObject
    // Older manifests publish the APK link as "downloadUrl".
    val apkUrl = item.stringAt("apkUrl").ifBlank { item.stringAt("downloadUrl") }
    return AppUpdateManifest(
        versionCode = item.intAt("versionCode"),
        versionName = item.stringAt("versionName"),
        apkUrl = apkUrl,
        fileName = item.stringAt("fileName").ifBlank { "app-release.apk" },
        fileSize = item.longAt("fileSize"),
        sha256 = item.stringAt("sha256"),
        forceUpdate = item.booleanAt("forceUpdate"),
        publishedAt = item.stringAt("publishedAt"),
        releaseNotes = item.stringListAt("releaseNotes"),
    )
}

private fun JsonObject.stringAt(key: String): String = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

private fun JsonObject.intAt(key: String): Int = this[key]?.jsonPrimitive?.intOrNull ?: 0

private fun JsonObject.longAt(key: String): Long = this[key]?.jsonPrimitive?.longOrNull ?: 0

/**
 * Only the exact text true or false parses, so "yes", "1" or "TRUE" fall back to false.
 */
private fun JsonObject.booleanAt(key: String): Boolean =
    this[key]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false

/**
 * Non-array values give an empty list, and null elements are dropped.
 */
private fun JsonObject.stringListAt(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { item -> item.jsonPrimitive.contentOrNull } ?: emptyList()

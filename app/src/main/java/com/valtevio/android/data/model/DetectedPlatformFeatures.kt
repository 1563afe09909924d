/*
 * Holds optional quota and currency display settings and converts them to and from a JSON string.
 * fromJson parses leniently: each field is read by a private helper that also accepts values sent
 * as strings, and bad input yields an all-null instance instead of throwing. toJson writes only
 * non-null fields, so missing keys read back as null.
 */
package com.valtevio.android.data.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

data class DetectedPlatformFeatures(
    val quotaPerUnit: Double? = null,
    val quotaDisplayType: String? = null,
    val displayInCurrency: Boolean? = null,
    val customCurrencySymbol: String? = null,
    val customCurrencyExchangeRate: Double? = null,
    val usdExchangeRate: Double? = null,
    val rawStatusJson: String? = null
) {
    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        fun fromJson(rawValue: String?): DetectedPlatformFeatures {
            // Null, empty or whitespace-only input gives the default instance with every field
            // null.
            if (rawValue.isNullOrBlank()) return DetectedPlatformFeatures()

            // Unparseable text and valid JSON that is not an object, such as an array, both fall
            // back to the default.
            val obj = runCatching {
                json.parseToJsonElement(rawValue) as? JsonObject
            }.getOrNull() ?: return DetectedPlatformFeatures()

            // Any exception while reading fields also yields the all-null default, never a partial
            // result.
            return runCatching {
                DetectedPlatformFeatures(
                    quotaPerUnit = obj.numberAt("quotaPerUnit"),
                    quotaDisplayType = obj.textAt("quotaDisplayType"),
                    displayInCurrency = obj.booleanAt("displayInCurrency"),
                    customCurrencySymbol = obj.textAt("customCurrencySymbol"),
                    customCurrencyExchangeRate = obj.numberAt("customCurrencyExchangeRate"),
                    usdExchangeRate = obj.numberAt("usdExchangeRate"),
                    rawStatusJson = obj.textAt("rawStatusJson")
                )
            }.getOrDefault(DetectedPlatformFeatures())
        }

        /**
         * Null fields are left out, not written as JSON null; for example, quotaPerUnit 500000.0
         * alone gives {"quotaPerUnit":500000.0}.
         */
        fun toJson(features: DetectedPlatformFeatures): String = buildJsonObject {
            features.quotaPerUnit?.let { put("quotaPerUnit", it) }
            features.quotaDisplayType?.let { put("quotaDisplayType", it) }
            features.displayInCurrency?.let { put("displayInCurrency", it) }
            features.customCurrencySymbol?.let { put("customCurrencySymbol", it) }
            features.customCurrencyExchangeRate?.let { put("customCurrencyExchangeRate", it) }
            features.usdExchangeRate?.let { put("usdExchangeRate", it) }
            features.rawStatusJson?.let { put("rawStatusJson", it) }
        }.toString()

        private fun JsonObject.numberAt(key: String): Double? {
            val primitive = this[key] as? JsonPrimitive ?: return null
            // Accepts a JSON number or numeric text with surrounding spaces, so " 2.5 " gives 2.5;
            // other text, JSON null, objects and arrays give null.
            return primitive.doubleOrNull ?: primitive.contentOrNull?.trim()?.toDoubleOrNull()
        }

        /**
         * Returns the content of any primitive, so the number 7 becomes "7"; JSON null gives null.
         */
        private fun JsonObject.textAt(key: String): String? =
            (this[key] as? JsonPrimitive)?.contentOrNull

        private fun JsonObject.booleanAt(key: String): Boolean? {
            val primitive = this[key] as? JsonPrimitive ?: return null
            primitive.booleanOrNull?.let { return it }
            // Fallback for text values: after trimming and lowercasing, "true" or "1" means true
            // and "false" or "0" means false.
            return when (primitive.contentOrNull?.trim()?.lowercase()) {
                "true", "1" -> true
                "false", "0" -> false
                else -> null
            }
        }
    }
}

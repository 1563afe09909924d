/*
 * Turns a console quota JSON reply into NewApiConsoleQuota. It reads either the "data" object or
 * the root itself, and takes numbers and booleans in native or string form.
 */
package com.valtevio.android.data.network

import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

class NewApiConsoleQuotaMapper {

    fun map(root: JsonElement): NewApiConsoleQuota {
        val rootObject = root as? JsonObject
        // If "data" is missing or is not an object, the root object is read instead; a root that
        // is not an object throws.
        val data = (rootObject?.get("data") as? JsonObject) ?: rootObject
            ?: error("真实额度接口返回内容不是有效 JSON 对象。")

        // remain_quota takes priority over quota.
        val remaining = data.numberAt("remain_quota") ?: data.numberAt("quota")
        val used = data.numberAt("used_quota")
        val unlimited = data.booleanAt("unlimited_quota") ?: false
        // Total is derived: remaining 700 and used 300 give 1000; remaining alone gives that
        // remaining value; used alone gives null.
        val total = if (unlimited) null else when {
            remaining != null && used != null -> remaining + used
            remaining != null -> remaining
            else -> null
        }
        // Throws IllegalArgumentException only when no quota field is recognised at all.
        require(remaining != null || used != null || unlimited) {
            "真实额度接口没有返回可识别的额度字段。"
        }
        return NewApiConsoleQuota(
            totalQuota = total,
            remainingQuota = remaining,
            usedQuota = used,
            isUnlimited = unlimited
        )
    }

    private fun JsonObject.numberAt(key: String): Double? {
        // A whitespace-padded numeric string such as " 12.5 " still parses through the trimmed
        // fallback.
        val primitive = this[key] as? JsonPrimitive ?: return null
        return primitive.doubleOrNull
            ?: primitive.contentOrNull?.trim()?.toDoubleOrNull()
    }

    private fun JsonObject.booleanAt(key: String): Boolean? {
        val primitive = this[key] as? JsonPrimitive ?: return null
        primitive.booleanOrNull?.let { return it }
        // The text forms "1"/"0" and any casing of true/false are accepted; anything else is null.
        return when (primitive.contentOrNull?.trim()?.lowercase(Locale.US)) {
            "true", "1" -> true
            "false", "0" -> false
            else -> null
        }
    }
}

/*
 * Turns a JSON quota response into one snapshot row plus usage log rows, reading every value
 * through JSON paths stored on the endpoint config. map resolves the three quota numbers against
 * the root, rejects the response when none resolves, stamps the snapshot with the current time,
 * and then builds log rows from the configured array. Each field is read leniently from a JSON
 * primitive. Anything that is not a primitive becomes null, and each log field falls back on its
 * own without failing the whole mapping.
 */
package com.valtevio.android.data.network

import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.QuotaSnapshotEntity
import com.valtevio.android.data.local.UsageLogEntity
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

class QuotaResponseMapper {
    fun map(endpoint: EndpointConfigEntity, root: JsonElement): MappedQuotaPayload {
        val totalQuota = numberValue(root, endpoint.totalQuotaPath)
        val remainingQuota = numberValue(root, endpoint.remainingQuotaPath)
        val dailyQuota = numberValue(root, endpoint.dailyQuotaPath)

        // One resolved quota value is enough. When all three are null, require throws
        // IllegalArgumentException and neither a snapshot nor logs are produced.
        require(totalQuota != null || remainingQuota != null || dailyQuota != null) {
            "字段映射后没有取到任何额度值，请检查总额度、当前额度和当日额度路径。"
        }

        val snapshot = QuotaSnapshotEntity(
            endpointId = endpoint.id,
            endpointName = endpoint.name,
            totalQuota = totalQuota,
            remainingQuota = remainingQuota,
            dailyQuota = dailyQuota,
            updatedAtEpochMillis = System.currentTimeMillis(),
        )

        val usageLogs = logsFor(endpoint, root)
        return MappedQuotaPayload(snapshot = snapshot, logs = usageLogs)
    }

    private fun logsFor(endpoint: EndpointConfigEntity, root: JsonElement): List<UsageLogEntity> {
        // A blank path means logs are not configured. A path that resolves to anything other than
        // an array, including nothing, also yields no logs instead of an error.
        if (endpoint.logsArrayPath.isBlank()) return emptyList()

        val raw = JsonPathResolver.valueAt(endpoint.logsArrayPath, root)
        val array = raw as? JsonArray ?: return emptyList()

        // Per-entry paths are resolved against each array element, not against the response root.
        return array.map { element ->
            val amountElement = JsonPathResolver.valueAt(endpoint.logAmountPath, element)
            val amount = amountElement.normalizeNumber()
            // The primitive's raw content is kept as display text, so "12.50" keeps its trailing
            // zero. A missing or non-primitive amount ends as "--".
            val amountText = amountElement.normalizeText() ?: amount?.formatNumber() ?: "--"
            // A missing or non-primitive model value is replaced by a fixed placeholder label.
            val modelName = JsonPathResolver.valueAt(endpoint.logModelPath, element).normalizeText() ?: "未知模型"
            val timeElement = JsonPathResolver.valueAt(endpoint.logTimePath, element)

            // recordId is a fresh random UUID on every mapping, so the same entry fetched twice
            // gets two different ids.
            UsageLogEntity(
                endpointId = endpoint.id,
                recordId = UUID.randomUUID().toString(),
                timestampEpochMillis = timeElement.normalizeDate(),
                amount = amount,
                amountText = amountText,
                modelName = modelName,
                rawTimeText = timeElement.normalizeText().orEmpty(),
            )
        }
    }

    private fun numberValue(root: JsonElement, path: String): Double? {
        return JsonPathResolver.valueAt(path, root).normalizeNumber()
    }

    /**
     * Accepts JSON numbers and numeric strings, trimming the string first, so " 3.5 " gives 3.5.
     * JSON null and non-numeric text give null.
     */
    private fun JsonElement?.normalizeNumber(): Double? {
        val primitive = this as? JsonPrimitive ?: return null
        return primitive.doubleOrNull ?: primitive.contentOrNull?.trim()?.toDoubleOrNull()
    }

    private fun JsonElement?.normalizeText(): String? {
        val primitive = this as? JsonPrimitive ?: return null
        return primitive.contentOrNull
    }

    /**
     * Tries, in order, an integer epoch, a decimal epoch, an ISO-8601 instant and then a fixed
     * list of local patterns. It returns null when none matches.
     */
    private fun JsonElement?.normalizeDate(): Long? {
        val primitive = this as? JsonPrimitive ?: return null
        // Values above 1e12 are taken as milliseconds, smaller ones as seconds.
        primitive.longOrNull?.let { epoch ->
            return if (epoch > 1_000_000_000_000L) epoch else epoch * 1000L
        }

        val text = primitive.contentOrNull?.trim().orEmpty()
        if (text.isEmpty()) return null

        // For a decimal epoch, "1700000000.5" is treated as seconds and becomes 1700000000500 ms.
        text.toDoubleOrNull()?.let { epochSeconds ->
            val seconds = if (epochSeconds > 1e12) epochSeconds / 1000.0 else epochSeconds
            return (seconds * 1000.0).toLong()
        }

        // A successful parse returns from normalizeDate through the lambda. A parse failure is
        // swallowed, and the next format is tried.
        runCatching {
            return Instant.parse(text).toEpochMilli()
        }

        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        )
        // Patterns that lack an offset are read in the device's default zone, so the same text can
        // map to different instants on different devices.
        val zone = ZoneId.systemDefault()
        patterns.forEach { pattern ->
            val formatter = DateTimeFormatter.ofPattern(pattern, Locale.US)
            runCatching {
                return ZonedDateTime.parse(text, formatter.withZone(zone))
                    .toInstant()
                    .toEpochMilli()
            }
        }

        return null
    }

    /**
     * Whole values drop the fraction, so 5.0 gives "5". Other values are rounded to four decimals
     * and trailing zeros are trimmed, so 2.50001 gives "2.5000" and then "2.5".
     */
    private fun Double.formatNumber(): String {
        return if (this % 1.0 == 0.0) {
            toLong().toString()
        } else {
            String.format(Locale.US, "%.4f", this).trimEnd('0').trimEnd('.')
        }
    }
}

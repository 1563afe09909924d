/*
 * Turns stored usage logs and quota-history snapshots into display models: a month heatmap, a
 * usage summary, a recent timeline, particle-animation settings, a progress split and a low-quota
 * alert decision. Log-based functions use each entry's amount directly. History-based functions
 * first turn successive dailyQuota readings into per-day increases through
 * buildDailyUsagePointsFromHistory. Every function is computed only from its arguments; the zone
 * and "today" default to the system clock but can be passed in.
 */
package com.valtevio.android.ui.logs

import com.valtevio.android.data.local.QuotaHistoryEntity
import com.valtevio.android.data.local.UsageLogEntity
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal fun buildMonthlyUsageHeatmap(
    logs: List<UsageLogEntity>,
    zoneId: ZoneId = ZoneId.systemDefault(),
    today: LocalDate = LocalDate.now(zoneId),
): MonthlyUsageHeatmap {
    // Logs without a timestamp are dropped here, and a null amount counts as 0.0.
    val dateUsage = logs.mapNotNull { log ->
        val epochMillis = log.timestampEpochMillis ?: return@mapNotNull null
        val date = Instant.ofEpochMilli(epochMillis).atZone(zoneId).toLocalDate()
        date to (log.amount ?: 0.0)
    }
    // The heatmap shows the month of the newest dated log, not the current month; today is used
    // only when no log has a timestamp.
    val latestMonth = dateUsage.maxByOrNull { it.first }?.first ?: today
    val month = YearMonth.from(latestMonth)
    val monthlyUsageByDate = dateUsage
        .filter { YearMonth.from(it.first) == month }
        .groupBy({ it.first }, { it.second })
        .mapValues { (_, values) -> values.sum() }

    // One cell per calendar day, so days with no logs still appear with 0.0; a 30-day month always
    // yields 30 cells.
    val cells = (1..month.lengthOfMonth()).map { dayOfMonth ->
        val date = month.atDay(dayOfMonth)
        UsageHeatmapCell(date = date, usage = monthlyUsageByDate[date] ?: 0.0)
    }

    return MonthlyUsageHeatmap(
        monthLabel = month.format(DateTimeFormatter.ofPattern("yyyy年M月", Locale.CHINA)),
        cells = cells,
        maxUsage = cells.maxOfOrNull { it.usage } ?: 0.0,
    )
}

internal fun summarizeUsageLogs(
    logs: List<UsageLogEntity>,
    zoneId: ZoneId = ZoneId.systemDefault(),
): UsageSummary {
    val formatter = DateTimeFormatter.ofPattern("MM-dd", Locale.CHINA)
    val dailyUsage = logs
        .mapNotNull { log ->
            val epochMillis = log.timestampEpochMillis ?: return@mapNotNull null
            val date = Instant.ofEpochMilli(epochMillis).atZone(zoneId).toLocalDate()
            date to (log.amount ?: 0.0)
        }
        .groupBy({ it.first }, { it.second })
        .mapValues { (_, values) -> values.sum() }
    // On a tie, maxByOrNull keeps the first entry, which is the earliest-seen date, because
    // groupBy keeps first-occurrence order.
    val peakDayEntry = dailyUsage.maxByOrNull { it.value }
    val latestDate = dailyUsage.keys.maxOrNull()
    // "Today" is the latest logged date, not the calendar day.
    val todayUsage = latestDate?.let { dailyUsage[it] } ?: 0.0
    // The window is seven days inclusive: if the latest date is the 10th, days 4 through 10 are
    // summed.
    val last7DaysUsage = latestDate?.let { date ->
        dailyUsage
            .filterKeys { !it.isBefore(date.minusDays(6)) && !it.isAfter(date) }
            .values
            .sum()
    } ?: 0.0

    return UsageSummary(
        totalUsage = logs.sumOf { it.amount ?: 0.0 },
        activeDays = dailyUsage.keys.size,
        peakDayLabel = peakDayEntry?.key?.format(formatter) ?: "--",
        peakDayUsage = peakDayEntry?.value ?: 0.0,
        todayUsage = todayUsage,
        weekUsage = last7DaysUsage,
        latestTodayUsed = logs.maxByOrNull { it.timestampEpochMillis ?: Long.MIN_VALUE }?.amount ?: 0.0,
    )
}

internal fun buildMonthlyUsageHeatmapFromHistory(
    history: List<QuotaHistoryEntity>,
    zoneId: ZoneId = ZoneId.systemDefault(),
    today: LocalDate = LocalDate.now(zoneId),
): MonthlyUsageHeatmap {
    // The points are deltas between snapshots, so several points can share a date and are summed
    // below.
    val usagePoints = buildDailyUsagePointsFromHistory(history, zoneId)
    val dateUsage = usagePoints.map { it.date to it.usage }
    val latestMonth = dateUsage.maxByOrNull { it.first }?.first ?: today
    val month = YearMonth.from(latestMonth)
    val monthlyUsageByDate = dateUsage
        .filter { YearMonth.from(it.first) == month }
        .groupBy({ it.first }, { it.second })
        .mapValues { (_, values) -> values.sum() }

    val cells = (1..month.lengthOfMonth()).map { dayOfMonth ->
        val date = month.atDay(dayOfMonth)
        UsageHeatmapCell(date = date, usage = monthlyUsageByDate[date] ?: 0.0)
    }

    return MonthlyUsageHeatmap(
        monthLabel = month.format(DateTimeFormatter.ofPattern("yyyy年M月", Locale.CHINA)),
        cells = cells,
        maxUsage = cells.maxOfOrNull { it.usage } ?: 0.0,
    )
}

internal fun summarizeUsageHistory(
    history: List<QuotaHistoryEntity>,
    zoneId: ZoneId = ZoneId.systemDefault(),
): UsageSummary {
    val formatter = DateTimeFormatter.ofPattern("MM-dd", Locale.CHINA)
    val usagePoints = buildDailyUsagePointsFromHistory(history, zoneId)
    val dailyUsage = usagePoints
        .groupBy { it.date }
        .mapValues { (_, values) -> values.sumOf { it.usage } }
    val peakDayEntry = dailyUsage.maxByOrNull { it.value }
    // This gives the same date as the largest key of dailyUsage.
    val latestDate = usagePoints.maxByOrNull { it.date }?.date
    val todayUsage = latestDate?.let { dailyUsage[it] } ?: 0.0
    val last7DaysUsage = latestDate?.let { date ->
        dailyUsage
            .filterKeys { !it.isBefore(date.minusDays(6)) && !it.isAfter(date) }
            .values
            .sum()
    } ?: 0.0

    return UsageSummary(
        totalUsage = dailyUsage.values.sum(),
        activeDays = dailyUsage.keys.size,
        peakDayLabel = peakDayEntry?.key?.format(formatter) ?: "--",
        peakDayUsage = peakDayEntry?.value ?: 0.0,
        todayUsage = todayUsage,
        weekUsage = last7DaysUsage,
        latestTodayUsed = todayUsage,
    )
}

// Usage of each point is the increase of dailyQuota over the previous record (never negative).
private fun buildDailyUsagePointsFromHistory(
    history: List<QuotaHistoryEntity>,
    zoneId: ZoneId,
): List<DailyUsagePoint> {
    if (history.isEmpty()) return emptyList()
    // This value carries across map iterations and depends on map visiting records in sorted
    // order. For example, quotas 5, 8 and 3 give usages 0, 3 and 0. A null quota counts as 0.0, so
    // a null followed by 4 yields 4.
    var previousQuota: Double? = null
    return history
        .sortedBy { it.timestampEpochMillis }
        .map { item ->
            val date = Instant.ofEpochMilli(item.timestampEpochMillis).atZone(zoneId).toLocalDate()
            val currentQuota = item.dailyQuota ?: 0.0
            val usage = previousQuota?.let { (currentQuota - it).coerceAtLeast(0.0) } ?: 0.0
            previousQuota = currentQuota
            DailyUsagePoint(date = date, usage = usage)
        }
}

fun calculateParticleIntensity(history: List<QuotaHistoryEntity>): Float {
    // The newest record's dailyQuota is scaled and clamped: 10 gives 0.25, and 60 gives 1.0.
    val latestUsed = history.maxByOrNull { it.timestampEpochMillis }?.dailyQuota ?: 0.0
    return (latestUsed / 40.0).toFloat().coerceIn(0f, 1f)
}

fun buildUsageTimeline(history: List<QuotaHistoryEntity>, limit: Int = 7): List<UsageTimelineEntry> {
    if (history.isEmpty() || limit <= 0) return emptyList()
    // The maximum is taken over the whole history, not just the entries kept, so intensities are
    // relative to every record.
    val maxUsed = history.maxOf { it.dailyQuota ?: 0.0 }
    return history
        .sortedByDescending { it.timestampEpochMillis }
        .take(limit)
        .map { item ->
            val used = item.dailyQuota ?: 0.0
            UsageTimelineEntry(
                timestampEpochMillis = item.timestampEpochMillis,
                totalQuota = item.totalQuota,
                remainingQuota = item.remainingQuota,
                dailyQuota = used,
                intensity = if (maxUsed <= 0.0) 0f else (used / maxUsed).toFloat().coerceIn(0f, 1f),
            )
        }
}

fun calculateParticleFieldSpec(
    history: List<QuotaHistoryEntity>,
    baseDots: Int,
    maxExtraDots: Int,
    baseDurationMillis: Int,
): ParticleFieldSpec {
    val intensity = calculateParticleIntensity(history)
    // Extra dots grow linearly and truncate: intensity 0.5 with maxExtraDots 20 adds 10 dots.
    val visibleDots = baseDots + (intensity * maxExtraDots).toInt()
    val durationScale = 1f - (0.35f * intensity)
    // Duration shrinks by up to 35% at full intensity, with a floor of 1800 ms. For example, a
    // base of 4000 at intensity 1 gives 2600.
    val durationMillis = (baseDurationMillis * durationScale).toInt().coerceAtLeast(1800)
    return ParticleFieldSpec(
        intensity = intensity,
        dotCount = visibleDots,
        travelDurationMillis = durationMillis,
    )
}

fun calculateQuotaProgress(totalQuota: Double?, remainingQuota: Double?): QuotaProgressModel {
    val total = totalQuota ?: 0.0
    val remaining = remainingQuota ?: 0.0
    // A missing or non-positive total yields zero for both parts.
    if (total <= 0.0) return QuotaProgressModel(0f, 0f)
    // The clamp keeps overspent or oversized remaining values in 0..1, and the used part is the
    // complement.
    val remainingRatio = (remaining / total).toFloat().coerceIn(0f, 1f)
    return QuotaProgressModel(
        remainingRatio,
        (1f - remainingRatio).coerceIn(0f, 1f),
    )
}

fun evaluateQuotaAlert(
    endpointId: String,
    endpointName: String,
    totalQuota: Double?,
    remainingQuota: Double?,
    thresholdRatio: Float,
    lastAlertedBucket: String?,
): QuotaAlertDecision? {
    // Missing values suppress the alert instead of defaulting to zero.
    val total = totalQuota ?: return null
    val remaining = remainingQuota ?: return null
    if (total <= 0.0) return null
    val threshold = thresholdRatio.coerceIn(0f, 1f)
    val remainingRatio = (remaining / total).toFloat().coerceIn(0f, 1f)
    // An alert fires only when the remaining ratio is at or below the clamped threshold.
    if (remainingRatio > threshold) return null
    // The bucket key is the threshold as a whole percent, at least 1. A threshold of 0.2 gives
    // "20", and 0 gives "1".
    val thresholdPercent = (threshold * 100f).toInt().coerceAtLeast(1)
    val bucketKey = thresholdPercent.toString()
    // The caller must store the returned bucketKey to suppress repeats; changing the threshold
    // produces a new key and allows a fresh alert.
    if (lastAlertedBucket == bucketKey) return null
    return QuotaAlertDecision(
        endpointId = endpointId,
        endpointName = endpointName,
        remainingRatio = remainingRatio,
        thresholdPercent = thresholdPercent,
        bucketKey = bucketKey,
    )
}

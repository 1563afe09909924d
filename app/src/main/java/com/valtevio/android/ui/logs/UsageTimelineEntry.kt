/*
 * Holds one usage timeline point: a timestamp, quota figures (total and remaining may be null) and
 * an intensity.
 */
package com.valtevio.android.ui.logs

data class UsageTimelineEntry(
    val timestampEpochMillis: Long,
    val totalQuota: Double?,
    val remainingQuota: Double?,
    val dailyQuota: Double,
    val intensity: Float,
)

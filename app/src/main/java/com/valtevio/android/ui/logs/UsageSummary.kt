/*
 * Summarises total usage, active day count, peak day, and today's and this week's usage.
 */
package com.valtevio.android.ui.logs

data class UsageSummary(
    val totalUsage: Double,
    val activeDays: Int,
    val peakDayLabel: String,
    val peakDayUsage: Double,
    val todayUsage: Double,
    val weekUsage: Double,
    val latestTodayUsed: Double
)

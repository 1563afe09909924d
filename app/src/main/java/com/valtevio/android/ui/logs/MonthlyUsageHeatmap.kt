/*
 * Bundles a month label, its heatmap cells and a maximum usage value.
 */
package com.valtevio.android.ui.logs

data class MonthlyUsageHeatmap(
    val monthLabel: String,
    val cells: List<UsageHeatmapCell>,
    val maxUsage: Double
)

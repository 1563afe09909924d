/*
 * One heatmap day: a calendar date and its usage value.
 */
package com.valtevio.android.ui.logs

import java.time.LocalDate

data class UsageHeatmapCell(
    val date: LocalDate,
    val usage: Double
)

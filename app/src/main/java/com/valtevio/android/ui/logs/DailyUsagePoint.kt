package com.valtevio.android.ui.logs

import java.time.LocalDate

/**
 * One day's usage, derived from quota history by LogsScreenModel.
 */
internal data class DailyUsagePoint(
    val date: LocalDate,
    val usage: Double
)

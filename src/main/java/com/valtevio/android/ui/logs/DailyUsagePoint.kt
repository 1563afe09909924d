package com.valtevio.android.ui.logs

import java.time.LocalDate

/**
 * Private to this file; nothing outside it can build or read these points.
 */
private data class DailyUsagePoint(
    val date: LocalDate,
    val usage: Double
)

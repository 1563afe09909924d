/*
 * File-private holder pairing a metric card's title and value with its accent color.
 */
package com.valtevio.android.ui.dashboard

import androidx.compose.ui.graphics.Color

private data class DashboardMetricCardModel(
    val title: String,
    val value: String,
    val accentColor: Color,
)

/*
 * Pairs a quota's remaining ratio with its used ratio as floats.
 */
package com.valtevio.android.ui.logs

data class QuotaProgressModel(
    val remainingRatio: Float,
    val usedRatio: Float
)

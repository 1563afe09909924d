/*
 * Describes one endpoint's quota alert: remaining ratio, percent threshold and bucket key.
 */
package com.valtevio.android.ui.logs

data class QuotaAlertDecision(
    val endpointId: String,
    val endpointName: String,
    val remainingRatio: Float,
    val thresholdPercent: Int,
    val bucketKey: String
)

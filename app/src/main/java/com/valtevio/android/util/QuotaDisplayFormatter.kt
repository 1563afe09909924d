package com.valtevio.android.util

import com.valtevio.android.data.model.DetectedPlatformFeatures
import java.text.DecimalFormat
import java.util.Locale

object QuotaDisplayFormatter {
    private val currencyFormatter = DecimalFormat("#,##0.00")

    fun formatUsd(
        value: Double?,
        features: DetectedPlatformFeatures,
    ): String? = usdValue(value, features)?.let { "$${currencyFormatter.format(it)}" }

    /**
     * Returns null when there is no value, quotaPerUnit is missing or not positive, or currency
     * display is off.
     */
    fun usdValue(
        value: Double?,
        features: DetectedPlatformFeatures,
    ): Double? {
        if (value == null) return null
        val quotaPerUnit = features.quotaPerUnit?.takeIf { it > 0.0 } ?: return null
        val quotaDisplayType = features.quotaDisplayType?.uppercase(Locale.US)
        // Token-based display or explicitly disabled currency display has no USD value
        if (quotaDisplayType == "TOKENS" || features.displayInCurrency == false) return null
        // The quota divided by quotaPerUnit is already USD, whatever currency the site displays.
        // For example, 1,000,000 quota at 500,000 per unit gives 2.0.
        return value / quotaPerUnit
    }
}

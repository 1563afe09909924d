/*
 * Picks the text for a quota value. A null value becomes the unlimited label or the fallback text;
 * otherwise the display unit mode chooses a dollar amount or the raw quota.
 */
package com.valtevio.android.util

import com.valtevio.android.data.model.DetectedPlatformFeatures
import com.valtevio.android.ui.theme.DisplayUnitMode

object QuotaValuePresenter {
    fun format(
        value: Double?,
        displayUnitMode: DisplayUnitMode,
        features: DetectedPlatformFeatures = DetectedPlatformFeatures(),
        fallbackText: String? = null,
        isUnlimited: Boolean = false,
    ): String {
        if (isUnlimited && value == null) return "无限"
        if (value == null) return fallbackText?.takeIf { it.isNotBlank() } ?: "--"
        return when (displayUnitMode) {
            // When no dollar value can be derived, nonblank fallback text is used before the raw
            // quota number.
            DisplayUnitMode.REAL_CURRENCY -> QuotaDisplayFormatter.formatUsd(value, features)
                ?: fallbackText?.takeIf { it.isNotBlank() }
                ?: Formatting.quota(value)
            DisplayUnitMode.RAW -> Formatting.quota(value)
        }
    }
}

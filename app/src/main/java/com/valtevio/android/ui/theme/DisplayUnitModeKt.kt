@file:JvmName("DisplayUnitModeKt")

package com.valtevio.android.ui.theme

/**
 * Matches enum names exactly. Null or unknown stored values fall back to REAL_CURRENCY.
 */
fun resolveDisplayUnitMode(rawValue: String?): DisplayUnitMode =
    DisplayUnitMode.entries.firstOrNull { it.name == rawValue } ?: DisplayUnitMode.REAL_CURRENCY

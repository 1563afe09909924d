/*
 * Display unit choice plus parsing of a stored name, where null or unknown input falls back to
 * REAL_CURRENCY.
 */
package com.valtevio.android.ui.theme

/** User-selected metric display unit. */
enum class DisplayUnitMode { REAL_CURRENCY, RAW }

fun resolveDisplayUnitMode(rawValue: String?): DisplayUnitMode =
    DisplayUnitMode.entries.firstOrNull { it.name == rawValue } ?: DisplayUnitMode.REAL_CURRENCY

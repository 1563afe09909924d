@file:JvmName("ThemeModeKt")

package com.valtevio.android.ui.theme

/**
 * Matching is by exact, case-sensitive enum name. Null, blank or unknown stored values fall back
 * to SYSTEM.
 */
fun resolveThemeMode(rawValue: String?): ThemeMode =
    ThemeMode.entries.firstOrNull { it.name == rawValue } ?: ThemeMode.SYSTEM

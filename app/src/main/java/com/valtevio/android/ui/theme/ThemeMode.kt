/*
 * Parses a stored theme name into a ThemeMode, falling back to SYSTEM when it is null or matches
 * no name exactly, and turns each mode into a dark-theme flag.
 */
package com.valtevio.android.ui.theme

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK;

    fun resolveDarkTheme(isSystemDarkTheme: Boolean): Boolean = when (this) {
        SYSTEM -> isSystemDarkTheme
        LIGHT -> false
        DARK -> true
    }
}

fun resolveThemeMode(rawValue: String?): ThemeMode =
    ThemeMode.entries.firstOrNull { it.name == rawValue } ?: ThemeMode.SYSTEM

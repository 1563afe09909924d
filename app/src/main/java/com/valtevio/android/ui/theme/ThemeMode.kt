package com.valtevio.android.ui.theme

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK;

    /**
     * SYSTEM follows the caller-supplied device setting; LIGHT and DARK ignore it.
     */
    fun resolveDarkTheme(isSystemDarkTheme: Boolean): Boolean = when (this) {
        SYSTEM -> isSystemDarkTheme
        LIGHT -> false
        DARK -> true
    }
}

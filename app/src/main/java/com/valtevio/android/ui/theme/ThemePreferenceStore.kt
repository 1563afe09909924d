/*
 * Keeps the chosen ThemeMode in private SharedPreferences and mirrors it in a StateFlow. The flow
 * is seeded from the saved value at construction, so collectors see the stored mode at once.
 */
package com.valtevio.android.ui.theme

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ThemePreferenceStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    private val _themeMode = MutableStateFlow(
        resolveThemeMode(preferences.getString(KEY_THEME_MODE, ThemeMode.SYSTEM.name)),
    )
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    fun setThemeMode(mode: ThemeMode) {
        // apply() writes in the background, and the flow is set right after, so observers react
        // without waiting for the disk write.
        preferences.edit().putString(KEY_THEME_MODE, mode.name).apply()
        _themeMode.value = mode
    }

    companion object {
        private const val PREFERENCES_NAME = "quota-monitor-theme"
        private const val KEY_THEME_MODE = "theme_mode"
    }
}

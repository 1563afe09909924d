/*
 * Stores the language setting in private SharedPreferences and exposes it as a StateFlow that is
 * updated on every set. This mirrors DisplayUnitPreferenceStore, with SYSTEM as the default.
 */
package com.valtevio.android.ui.theme

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LanguagePreferenceStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * A missing or unrecognized stored name becomes SYSTEM through resolveLanguageMode.
     */
    private val _languageMode = MutableStateFlow(resolveLanguageMode(preferences.getString(KEY_LANGUAGE_MODE, LanguageMode.SYSTEM.name)))

    val languageMode: StateFlow<LanguageMode> = _languageMode.asStateFlow()

    fun setLanguageMode(mode: LanguageMode) {
        preferences.edit().putString(KEY_LANGUAGE_MODE, mode.name).apply()
        // The flow is set directly because apply() has not necessarily reached disk yet.
        _languageMode.value = mode
    }

    companion object {
        private const val PREFERENCES_NAME = "quota-monitor-language"
        private const val KEY_LANGUAGE_MODE = "language_mode"
    }
}

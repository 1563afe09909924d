/*
 * Persists the display unit choice in private SharedPreferences and mirrors it in a StateFlow, so
 * observers see changes at once. The flow is seeded from the stored name when the store is built.
 */
package com.valtevio.android.ui.theme

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DisplayUnitPreferenceStore(context: Context) {
    /**
     * The application context is used so this store does not hold on to an Activity.
     */
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val _displayUnitMode = MutableStateFlow(
        resolveDisplayUnitMode(preferences.getString(KEY_DISPLAY_UNIT_MODE, DisplayUnitMode.REAL_CURRENCY.name)),
    )

    val displayUnitMode: StateFlow<DisplayUnitMode> = _displayUnitMode.asStateFlow()

    fun setDisplayUnitMode(mode: DisplayUnitMode) {
        preferences.edit().putString(KEY_DISPLAY_UNIT_MODE, mode.name).apply()
        // apply() writes to disk asynchronously, so the flow is set directly instead of being read
        // back from preferences.
        _displayUnitMode.value = mode
    }

    companion object {
        private const val PREFERENCES_NAME = "quota-monitor-display-unit"
        private const val KEY_DISPLAY_UNIT_MODE = "display_unit_mode"
    }
}

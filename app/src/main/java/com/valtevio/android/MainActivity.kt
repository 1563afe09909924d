/*
 * Hosts the app's Compose UI. On creation it draws edge to edge, reads the shared preference
 * stores and repository from the application object, and feeds their current values into the theme
 * and the home screen. The store setters go to HomeScreen as method references, so the screen
 * changes settings through the same stores whose lifecycle-aware state the activity reads.
 */
package com.valtevio.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valtevio.android.ui.home.HomeScreen
import com.valtevio.android.ui.home.HomeViewModel
import com.valtevio.android.ui.theme.DisplayUnitMode
import com.valtevio.android.ui.theme.LanguageMode
import com.valtevio.android.ui.theme.ValteVioTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Fails with ClassCastException unless the manifest names ValteVioApplication as
            // the application class.
            val app = application as ValteVioApplication
            val themeMode by app.themePreferenceStore.themeMode.collectAsStateWithLifecycle()
            // Display unit and language get explicit initial values, used until their flows first
            // emit; themeMode is collected without one, so it must be a StateFlow that already
            // holds a value.
            val displayUnitMode by app.displayUnitPreferenceStore.displayUnitMode
                .collectAsStateWithLifecycle(DisplayUnitMode.REAL_CURRENCY)
            val languageMode by app.languagePreferenceStore.languageMode
                .collectAsStateWithLifecycle(LanguageMode.SYSTEM)
            // resolveDarkTheme receives the system's current dark-mode flag along with the saved
            // theme mode.
            ValteVioTheme(darkTheme = themeMode.resolveDarkTheme(isSystemInDarkTheme())) {
                // viewModel() keeps the instance in the activity's ViewModelStore, so it survives
                // configuration changes; the factory runs only when no instance exists yet,
                // handing it the shared repository.
                val viewModel: HomeViewModel = viewModel(factory = HomeViewModel.factory(app.repository))
                HomeScreen(
                    viewModel = viewModel,
                    themeMode = themeMode,
                    onThemeModeChange = app.themePreferenceStore::setThemeMode,
                    languageMode = languageMode,
                    onLanguageModeChange = app.languagePreferenceStore::setLanguageMode,
                    displayUnitMode = displayUnitMode,
                    onDisplayUnitModeChange = app.displayUnitPreferenceStore::setDisplayUnitMode,
                )
            }
        }
    }
}

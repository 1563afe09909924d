/*
 * Supplies the app's Material 3 theme. It picks a fixed light or dark palette, with no dynamic
 * color. It makes the status and navigation bars transparent, with icon contrast that matches the
 * palette, and then wraps the content in MaterialTheme. Both palettes are built again on every
 * recomposition.
 */
package com.valtevio.android.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Light palette that sets only the listed roles; every other role keeps the lightColorScheme
 * default.
 */
internal fun lightQuotaColorScheme(): ColorScheme = lightColorScheme(
    primary = Color(0xFF2D5A88), onPrimary = Color(0xFFFFFFFF), primaryContainer = Color(0xFFDCE7F1), onPrimaryContainer = Color(0xFF10273B),
    secondary = Color(0xFF667889), onSecondary = Color(0xFFFFFFFF), secondaryContainer = Color(0xFFE2E8EE), onSecondaryContainer = Color(0xFF17212A),
    tertiary = Color(0xFF51697F), onTertiary = Color(0xFFFFFFFF), tertiaryContainer = Color(0xFFDCE5EC), onTertiaryContainer = Color(0xFF16232D),
    background = Color(0xFFF5F7FA), onBackground = Color(0xFF161C22), surface = Color(0xFFFFFFFF), onSurface = Color(0xFF1A2027), surfaceVariant = Color(0xFFEBEFF4), onSurfaceVariant = Color(0xFF5D6975),
    outline = Color(0xFFB6C0CB),
)

/**
 * Dark palette that overrides the same roles as the light one; roles that are not listed keep the
 * darkColorScheme defaults.
 */
internal fun darkQuotaColorScheme(): ColorScheme = darkColorScheme(
    primary = Color(0xFFA9C7EA), onPrimary = Color(0xFF0F2940), primaryContainer = Color(0xFF21415F), onPrimaryContainer = Color(0xFFDCE7F1),
    secondary = Color(0xFFC0CBD6), onSecondary = Color(0xFF29333D), secondaryContainer = Color(0xFF3B4650), onSecondaryContainer = Color(0xFFE2E8EE),
    tertiary = Color(0xFFB1C8DD), onTertiary = Color(0xFF213545), tertiaryContainer = Color(0xFF385062), onTertiaryContainer = Color(0xFFDCE5EC),
    background = Color(0xFF0F1419), onBackground = Color(0xFFE4EAF0), surface = Color(0xFF171D23), onSurface = Color(0xFFE7EDF3), surfaceVariant = Color(0xFF242C34), onSurfaceVariant = Color(0xFFBEC8D2),
    outline = Color(0xFF87939E),
)

/**
 * darkTheme follows the system setting unless a caller passes a value to force one palette.
 */
@Composable
fun ValteVioTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val colorScheme = if (darkTheme) darkQuotaColorScheme() else lightQuotaColorScheme()
    // Previews and edit mode have no real window, so window styling is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bars follow darkTheme when it
        // changes. A context that is not an Activity skips the styling without any error.
        SideEffect {
            (context as? Activity)?.window?.let { window ->
                window.statusBarColor = Color.Transparent.toArgb()
                window.navigationBarColor = Color.Transparent.toArgb()
                // A "light" bar appearance means dark icons, so it is turned on for the light
                // palette to keep icons readable on the transparent bars.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
                WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}

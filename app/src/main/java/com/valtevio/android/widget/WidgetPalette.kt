/*
 * Holds the widget's fixed color pairs. Each ColorProvider carries a day and a night color, and
 * Glance picks one by the device's night mode when the widget draws. Layout code takes these by
 * role (background, card, track, accent, text) rather than by raw color values.
 */
package com.valtevio.android.widget

import androidx.compose.ui.graphics.Color
import androidx.glance.color.ColorProvider

/**
 * Widget-local colors, resolved against the device's light/dark night mode via [ColorProvider].
 */
internal object WidgetPalette {
    val background = ColorProvider(day = Color(0xFFF4F7FB), night = Color(0xFF101722))
    val innerCard = ColorProvider(day = Color(0xFFFFFFFF), night = Color(0xFF172131))
    val track = ColorProvider(day = Color(0xFFD8E2EE), night = Color(0xFF243145))
    val accent = ColorProvider(day = Color(0xFF18A6B8), night = Color(0xFF5DE2E7))
    val primaryText = ColorProvider(day = Color(0xFF0E1825), night = Color(0xFFF2F7FB))
    val secondaryText = ColorProvider(day = Color(0xFF617181), night = Color(0xFF9EB0C2))
}

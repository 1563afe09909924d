package com.valtevio.android.widget

import android.content.Context
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.state.PreferencesGlanceStateDefinition

/**
 * Glance app widget — displays quota data on the Android home screen.
 */
class QuotaWidget : GlanceAppWidget() {

    /**
     * Per-widget state is a Preferences store, which is where endpointIdKey is read and written.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition
    /**
     * Content is composed for each listed size, and the host shows the one that best fits the
     * widget's current bounds.
     */
    override val sizeMode = SizeMode.Responsive(
        setOf(
            DpSize(Dp(250f), Dp(110f)),
            DpSize(Dp(150f), Dp(150f)),
        ),
    )

    /**
     * provideContent suspends while the widget session is active.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            WidgetContent(context)
        }
    }

    companion object {
        /** Preferences key for widget configuration */
        val endpointIdKey: Preferences.Key<String> = stringPreferencesKey("endpoint_id")
    }
}

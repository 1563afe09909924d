/*
 * Lets the user pick which endpoint a newly placed widget shows, and reports the outcome to the
 * widget host. The activity reads the widget id from the launching intent and sets a cancelled
 * result before anything else. It then shows ConfigureWidgetScreen with the application's
 * repository. When the user picks an endpoint, it stores the endpoint id in that widget's Glance
 * preferences state and calls update. Only after those calls return does it set RESULT_OK and
 * finish.
 */
package com.valtevio.android.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.valtevio.android.ValteVioApplication
import com.valtevio.android.ui.theme.ValteVioTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Shown once when a widget is placed; the user picks which endpoint it displays. */
class QuotaWidgetConfigureActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A missing intent, missing extras or missing key all give INVALID_APPWIDGET_ID, which the
        // check below rejects.
        val appWidgetId = intent?.extras
            ?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // If the user backs out, the widget must not be added.
        setResult(Activity.RESULT_CANCELED)
        // With no valid id there is nothing to configure, so the activity finishes with the
        // cancelled result already set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        setContent {
            ValteVioTheme {
                // The cast requires the running Application to be ValteVioApplication; any other
                // class throws ClassCastException here.
                val repository = (application as ValteVioApplication).repository
                ConfigureWidgetScreen(
                    appWidgetId = appWidgetId,
                    repository = repository,
                    onCancel = { finish() },
                    onPick = { endpointId ->
                        CoroutineScope(Dispatchers.Main).launch {
                            // Glance state and update calls take a GlanceId, not the platform's
                            // int widget id, so the int id is mapped first.
                            val glanceId = GlanceAppWidgetManager(this@QuotaWidgetConfigureActivity)
                                .getGlanceIdBy(appWidgetId)
                            updateAppWidgetState(
                                context = this@QuotaWidgetConfigureActivity,
                                definition = PreferencesGlanceStateDefinition,
                                glanceId = glanceId,
                            ) { prefs ->
                                prefs.toMutablePreferences().apply {
                                    set(QuotaWidget.endpointIdKey, endpointId)
                                }
                            }
                            // Because updateAppWidgetState is awaited first, this update runs only
                            // after the endpoint id has been written.
                            QuotaWidget().update(this@QuotaWidgetConfigureActivity, glanceId)

                            // The result Intent carries the same widget id the host passed in.
                            setResult(
                                Activity.RESULT_OK,
                                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
                            )
                            finish()
                        }
                    },
                )
            }
        }
    }
}

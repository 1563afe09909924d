/*
 * Connects the platform's widget broadcasts to one QuotaWidget instance, which Glance uses to
 * render the widget.
 */
package com.valtevio.android.widget

import androidx.glance.appwidget.GlanceAppWidgetReceiver

class QuotaWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: QuotaWidget = QuotaWidget()
}

/*
 * Lists widget metrics, each with a stable key and a title.
 */
package com.valtevio.android.data.model

enum class WidgetMetric(val key: String, val title: String) {
    TOTAL("total", ""),
    DAILY("daily", "");

    companion object {
        /**
         * Matches on key rather than enum name, so "daily" gives DAILY but "DAILY" falls back to
         * TOTAL.
         */
        fun from(rawValue: String): WidgetMetric =
            values().firstOrNull { it.key == rawValue } ?: TOTAL
    }
}

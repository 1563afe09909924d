/*
 * Lists the home tabs: progress, logs and settings.
 */
package com.valtevio.android.ui.home

enum class HomeTab {
    PROGRESS,
    LOGS,
    SETTINGS,
}

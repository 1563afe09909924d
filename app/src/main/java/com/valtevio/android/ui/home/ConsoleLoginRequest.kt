/*
 * State for one console login, with sync fields defaulting to idle.
 */
package com.valtevio.android.ui.home

data class ConsoleLoginRequest(
    val endpointId: String,
    val url: String,
    val title: String,
    val isSyncing: Boolean = false,
    val syncMessage: String = "",
    val syncProgress: Float = 0f,
)

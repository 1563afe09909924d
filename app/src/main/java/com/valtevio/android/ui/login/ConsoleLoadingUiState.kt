/*
 * Immutable data class bundling loading flags, progress and a message, compared by value.
 */
package com.valtevio.android.ui.login

internal data class ConsoleLoadingUiState(
    val showProgress: Boolean,
    val progress: Float,
    val showBlockingOverlay: Boolean,
    val showStatusCard: Boolean,
    val message: String
)

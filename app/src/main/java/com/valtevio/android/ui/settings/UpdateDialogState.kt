/*
 * Sealed set of states for an update dialog: two bare states, an Error carrying a message, and
 * three states that each carry the AppUpdateManifest being handled.
 */
package com.valtevio.android.ui.settings

import com.valtevio.android.data.update.AppUpdateManifest

internal sealed interface UpdateDialogState {
    data object Checking : UpdateDialogState
    data object UpToDate : UpdateDialogState
    data class Available(val manifest: AppUpdateManifest) : UpdateDialogState
    data class Error(val message: String) : UpdateDialogState
    data class Downloading(val manifest: AppUpdateManifest) : UpdateDialogState
    data class ReadyToInstall(val manifest: AppUpdateManifest) : UpdateDialogState
}

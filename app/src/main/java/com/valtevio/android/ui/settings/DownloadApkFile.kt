/*
 * Downloads the APK for the Downloading state's manifest, writing each progress callback into a
 * Compose float state, and returns the downloaded file.
 */
package com.valtevio.android.ui.settings

import androidx.compose.runtime.MutableFloatState
import com.valtevio.android.data.update.AppUpdateInstaller
import java.io.File

internal suspend fun downloadApkFile(
    installer: AppUpdateInstaller,
    state: UpdateDialogState.Downloading,
    downloadProgress: MutableFloatState,
): File {
    return installer.downloadApk(
        state.manifest,
        { progress -> downloadProgress.floatValue = progress },
    )
}

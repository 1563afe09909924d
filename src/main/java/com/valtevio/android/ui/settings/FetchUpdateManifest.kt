package com.valtevio.android.ui.settings

import com.valtevio.android.data.update.AppUpdateClient
import com.valtevio.android.data.update.AppUpdateManifest

/**
 * The manifest location is fixed here, so changing it needs a new build.
 */
internal suspend fun fetchUpdateManifest(client: AppUpdateClient): AppUpdateManifest {
    return client.fetchManifest("https://updates.example/update.json")
}

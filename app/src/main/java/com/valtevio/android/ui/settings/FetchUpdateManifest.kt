package com.valtevio.android.ui.settings

import com.valtevio.android.data.update.AppUpdateClient
import com.valtevio.android.data.update.AppUpdateManifest

/**
 * The manifest location defaults to the fixed URL; the valtevio.update.manifestUrl system property
 * points a run at another server.
 */
internal suspend fun fetchUpdateManifest(client: AppUpdateClient): AppUpdateManifest {
    return client.fetchManifest(System.getProperty("valtevio.update.manifestUrl", "https://updates.example/update.json"))
}

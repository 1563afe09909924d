/*
 * Holds the fields of one parsed update manifest.
 */
package com.valtevio.android.data.update

data class AppUpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val fileSize: Long,
    val sha256: String,
    val forceUpdate: Boolean,
    val publishedAt: String,
    val releaseNotes: List<String>,
    val fileName: String = "app-release.apk",
) {
    /**
     * Strict comparison: manifest code 12 against installed 12 returns false, so equal codes mean
     * no update.
     */
    fun isNewerThan(currentVersionCode: Int): Boolean = versionCode > currentVersionCode
}

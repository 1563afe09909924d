package com.valtevio.android

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.valtevio.stubs.UpdateServerStub
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class OnlineUpdateTest {
    companion object {
        // The installed app is versionCode 1 (AndroidManifest.xml).
        val newer = UpdateServerStub(ByteArray(2048) { it.toByte() }, 2, "1.1", "Faster refresh\nFixes the widget").start()
        val same = UpdateServerStub(ByteArray(16), 1, "1.0", "Nothing new").start()
        // Over the 4 MiB threshold, so the download goes in ranges.
        val large = Random(10).nextBytes(5 * 1024 * 1024 + 321)
        val big = UpdateServerStub(large, 3, "2.0", "Big release").start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Me tab, About, "Check update" against the given server. */
    private fun checkUpdate(server: UpdateServerStub) {
        System.setProperty("valtevio.update.manifestUrl", server.manifestUrl)
        rule.openTab("Me")
        rule.click("Check update")
        // The result dialog is waited for before any click: the click helper's scrolling would take
        // the About section, and its dialog, out of the lazy grid.
    }

    @Test
    fun checkShowsTheNewerReleaseUpToDateOrTheServerFailure() {
        checkUpdate(newer)
        rule.waitForText("Update available")
        rule.waitForText("Version: 1.1")
        rule.waitForText("Faster refresh")
        rule.waitForText("Fixes the widget")
        rule.clickInDialog("Close")

        checkUpdate(same)
        rule.waitForText("You are already on the latest version.")
        rule.clickInDialog("Close")

        same.failManifest = true
        try {
            checkUpdate(same)
            rule.waitForText("Update failed")
            rule.waitForText("更新检查失败：HTTP 500")
        } finally {
            same.failManifest = false
        }
    }

    @Test
    fun downloadVerifiesTheRangedFileAndInstallHandsItToThePackageInstaller() {
        big.sha256Override = "0".repeat(64)
        checkUpdate(big)
        rule.waitForText("Update available")
        rule.clickInDialog("Download and install")
        rule.waitForText("安装包签名摘要校验失败。")
        rule.clickInDialog("Close")

        big.sha256Override = null
        val wholeBefore = big.wholeFileRequests
        // Leaving the Me tab mid-download cancels it; no single-stream download follows.
        checkUpdate(big)
        rule.waitForText("Update available")
        val cancelled = big.rangeRequests
        val held = CountDownLatch(1).also { big.holdRest = it }
        rule.clickInDialog("Download and install")
        rule.waitForText("Download progress 25%")
        rule.openTab("Progress")
        rule.waitForIdle()
        held.countDown()
        rule.waitUntil(30_000) { big.rangeRequests - cancelled == 4 }

        val rangesBefore = big.rangeRequests
        checkUpdate(big)
        rule.waitForText("Update available")
        // The first of the four ranges comes at once, the rest when the link is let go.
        val link = CountDownLatch(1).also { big.holdRest = it }
        rule.clickInDialog("Download and install")
        rule.waitForText("Downloading APK...")
        rule.waitForText("Download progress 25%")
        link.countDown()
        rule.waitForText("Install update")
        assertArrayEquals(large, File(rule.app.filesDir, "updates/app-release.apk").readBytes())
        assertEquals(4, big.rangeRequests - rangesBefore)
        assertEquals(wholeBefore, big.wholeFileRequests)

        rule.clickInDialog("Install update")
        val intent = shadowOf(rule.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The manifest's FileProvider, its "updates" root (res/xml/file_paths.xml) naming the file.
        assertEquals("content://com.valtevio.android.fileprovider/updates/app-release.apk", intent.data.toString())
    }
}

package com.valtevio.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.valtevio.stubs.CloudSyncStub
import com.valtevio.stubs.NewApiSiteStub
import com.valtevio.stubs.UpdateServerStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): boots the manifest's application and MainActivity in Robolectric
 * with the stand-in servers on this machine, prints the texts on the screen and saves a screenshot.
 * Not a test: surefire runs it only when asked for by name.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    companion object {
        val site = NewApiSiteStub().start()
        val cloud = CloudSyncStub().start()
        val updates = UpdateServerStub(ByteArray(1024) { it.toByte() }, 2, "1.1", "stand-in release").start()

        init {
            System.setProperty("valtevio.cloud.baseUrl", cloud.baseUrl)
            System.setProperty("valtevio.update.manifestUrl", updates.manifestUrl)
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println("New API site stand-in: ${site.baseUrl}  cloud: ${cloud.baseUrl}  updates: ${updates.manifestUrl}")
        println("Screen texts:")
        rule.screenTexts().forEach { println("  $it") }
        val out = File(System.getProperty("screenshot.dir", "target"), "start.png")
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $out")
    }
}

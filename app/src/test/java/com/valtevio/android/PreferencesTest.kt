/*
 * Uses native graphics so that screenshots hold real pixels, then checks that the display unit,
 * appearance and language settings change the Progress and Me screens.
 */
package com.valtevio.android

import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.valtevio.stubs.NewApiSiteStub
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreferencesTest {
    companion object {
        /**
         * One key with 1,000,000 granted and 250,000 used, so 750,000 remain.
         */
        val site = NewApiSiteStub().start().apply { addKey("sk-pref", granted = 1_000_000, used = 250_000) }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun backgroundRed(): Int {
        rule.waitForIdle()
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        // Samples a pixel at the left edge, halfway down, and reads its red channel.
        return Color.red(bitmap.getPixel(1, bitmap.height / 2))
    }

    @Test
    fun displayUnitAppearanceAndLanguageChangeWhatIsShown() {
        rule.addEndpoint(site.baseUrl, "sk-pref")
        rule.openTab("Progress")
        // 750,000 remaining at the site's 500,000 quota per unit.
        rule.waitForText("$1.50")
        rule.openTab("Me")
        rule.click("Raw quota")
        rule.openTab("Progress")
        // Raw quota shows the figure itself: 750,000 instead of $1.50.
        rule.waitForText("750,000.00")

        rule.openTab("Me")
        // Above 0xC0 counts as a light background; after Dark is clicked, below 0x40 counts as a
        // dark one.
        assertTrue(backgroundRed() > 0xC0)
        rule.click("Dark")
        assertTrue(backgroundRed() < 0x40)

        rule.click("中文")
        rule.waitForText("应用偏好")
        rule.openTab("进度")
        rule.waitForText("额度概览")
    }
}

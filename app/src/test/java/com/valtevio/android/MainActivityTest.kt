/*
 * Checks the first launch with no endpoints: Progress opens first with its empty state, Configure
 * leads to the endpoint list, and each tab shows its own screen.
 */
package com.valtevio.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matching text together with a click action picks the tab itself rather than other text that
     * has the same label.
     */
    private fun openTab(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()

    @Test
    fun opensOnProgressAndEachTabShowsItsScreen() {
        rule.onNodeWithText("No quota endpoint configured.").assertIsDisplayed()
        rule.onNodeWithText("Configure").performClick()
        rule.onNodeWithText("Endpoints").assertIsDisplayed()
        openTab("Logs")
        rule.onNodeWithText("Today usage").assertIsDisplayed()
        openTab("Me")
        rule.onNodeWithText("No saved endpoints.").assertExists()
    }
}

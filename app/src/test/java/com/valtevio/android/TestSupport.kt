/*
 * Drives the app's Compose UI as a user would: a control is found by its text, lazy lists are
 * scrolled until it is composed, and the test waits for it before acting. click and type go
 * through scrollTo first, since a node that is not composed cannot be matched. addEndpoint chains
 * these helpers into the Me tab's add flow.
 */
package com.valtevio.android

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.valtevio.android.data.repository.QuotaRepository

typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

val AppRule.app: ValteVioApplication get() = activity.application as ValteVioApplication
val AppRule.repository: QuotaRepository get() = app.repository

fun AppRule.waitForText(text: String, substring: Boolean = true, timeoutMillis: Long = 30_000) {
    try {
        waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (timeout: Throwable) {
        // The timeout is kept as the cause, and the message adds what screenTexts() reports at
        // that moment.
        throw AssertionError("\"$text\" not shown; the screen shows ${screenTexts()}", timeout)
    }
}

fun AppRule.click(label: String, extra: SemanticsMatcher = hasClickAction()) {
    // isEnabled keeps a disabled control with the same label from being clicked. The scroll target
    // is the label alone, so the list still scrolls while the control is disabled, and the wait
    // below covers its enabling.
    val matcher = hasText(label) and extra and isEnabled()
    scrollTo(matcher, hasText(label))
    waitUntil(30_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    // The click action itself, so a snackbar over the control does not take the touch.
    onAllNodes(matcher)[0].performSemanticsAction(SemanticsActions.OnClick)
}

/** A lazy list composes only what is on screen, so the Me tab is scrolled to the control first. */
private fun AppRule.scrollTo(matcher: SemanticsMatcher, target: SemanticsMatcher = matcher) {
    if (onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) return
    val lists = onAllNodes(hasScrollToNodeAction())
    // runCatching drops the failure from lists that do not hold the target, so every scrollable
    // container gets its try.
    repeat(lists.fetchSemanticsNodes().size) { runCatching { lists[it].performScrollToNode(target) } }
}

/**
 * Only nodes under a dialog match, so the dialog's Add is clicked rather than the Me tab's Add
 * behind it.
 */
fun AppRule.clickInDialog(label: String) = click(label, hasClickAction() and hasAnyAncestor(isDialog()))

fun AppRule.openTab(label: String) = click(label)

fun AppRule.type(field: String, value: String, replace: Boolean = false) {
    val matcher = hasText(field) and hasSetTextAction()
    scrollTo(matcher)
    val node = onNode(matcher)
    // Replacement clears a field's default first; input is added to whatever the field already
    // holds.
    if (replace) node.performTextReplacement(value) else node.performTextInput(value)
}

/** Me tab, Add, the form filled as a user types it (a field's default replaced), then the dialog's Add. */
fun AppRule.addEndpoint(url: String, apiKey: String, vararg fields: Pair<String, String>) {
    openTab("Me")
    click("Add")
    type("URL", url)
    type("API Key", apiKey)
    fields.forEach { (field, value) -> type(field, value, replace = true) }
    clickInDialog("Add")
}

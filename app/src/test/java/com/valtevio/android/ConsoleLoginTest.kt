/*
 * Covers endpoints that read their quota through a console login instead of an sk key. Saving one
 * with the form's toggle switched on opens a login WebView. The test plays the page's part by
 * calling the shadow WebView's client and its last JavaScript callback directly. The site stub
 * hands out session cookies and user tokens, and the tests check the quota shown, the fallback to
 * the user token once the session ends, and the EXPIRED state once that token is revoked. The
 * users counter keeps the usernames on the shared site distinct across tests.
 */
package com.valtevio.android

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import com.valtevio.android.data.model.EndpointAuthState
import com.valtevio.stubs.NewApiSiteStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class ConsoleLoginTest {
    companion object {
        val site = NewApiSiteStub().start()
        var users = 0
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun endpoint() = runBlocking { rule.repository.getAllEndpoints().single() }

    /**
     * Searches the view tree depth first and returns the first WebView it finds, or null when
     * there is none.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    /** Plays the page's part: the WebView finished loading url, and its script read userId. */
    private fun finishPage(url: String, userId: String) {
        rule.waitUntil(30_000) { findWebView(rule.activity.window.decorView) != null }
        val webView = findWebView(rule.activity.window.decorView)!!
        // Under Robolectric no page loads, so the finished-load callback is called by hand.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // The result is passed JSON-quoted, as evaluateJavascript results are, so user id 7
        // arrives as "\"7\"".
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"$userId\"")
    }

    /** Saves a console-only endpoint from the Me tab, which opens its login page. */
    private fun addConsoleEndpoint() {
        rule.openTab("Me")
        rule.click("Add")
        rule.type("URL", site.baseUrl)
        rule.type("API Key", "console")
        // onNode fails unless exactly one toggleable node is on screen.
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        rule.clickInDialog("Add")
        rule.waitForText("登录 127")
    }

    /** The user logs in on the page, which then finishes loading the console; returns the cookie. */
    private fun logIn(username: String, userId: Int): String {
        val cookie = site.login(username, "password-1")!!
        // The cookie must be in CookieManager before the page finishes, because that is when the
        // app reads it.
        CookieManager.getInstance().setCookie(site.baseUrl, cookie)
        finishPage("${site.baseUrl}/console", userId.toString())
        rule.waitForText("控制台登录成功，真实额度已刷新。")
        return cookie
    }

    @Test
    fun loginCapturesTheCookieAndShowsTheRealQuota() {
        // The 600,000 remaining shows as $1.20, and 600,000 plus 400,000 used makes the $2.00
        // total at 500,000 per dollar.
        val userId = site.addUser("user${++users}", "password-1", quota = 600_000, usedQuota = 400_000)
        addConsoleEndpoint()
        // Finished before the user logged in: no cookie yet, the page stays.
        finishPage("${site.baseUrl}/console", "")
        rule.waitForText("还没有拿到登录 Cookie")
        rule.waitForText("登录 127")

        logIn("user$users", userId)
        rule.openTab("Progress")
        rule.waitForText("$1.20")
        rule.waitForText("$2.00")
        assertEquals(EndpointAuthState.READY.name, endpoint().authState)
    }

    @Test
    fun endedSessionFallsBackToTheUserTokenThenExpires() {
        val username = "user${++users}"
        val userId = site.addUser(username, "password-1", quota = 1_000_000)
        addConsoleEndpoint()
        val cookie = logIn(username, userId)
        rule.openTab("Progress")
        rule.waitForText("$2.00")

        site.endSession(cookie)
        // After 500,000 of 1,000,000 is spent, the $1.00 shown comes from the user token, since
        // the session is gone.
        site.spendUser(userId, 500_000)
        rule.click("Refresh now")
        rule.waitForText("$1.00")

        // With both the session and the token gone, refreshing leaves the endpoint EXPIRED.
        site.revokeToken(userId)
        rule.click("Refresh now")
        rule.waitForText("登录态已失效，请重新登录控制台。")
        assertEquals(EndpointAuthState.EXPIRED.name, endpoint().authState)
        rule.openTab("Me")
        rule.click("127")
        rule.waitForText("Login state: expired")
        rule.clickInDialog("Console login")
        rule.waitForText("登录 127")
    }
}

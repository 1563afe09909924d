package com.valtevio.android

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.valtevio.android.data.model.EndpointMode
import com.valtevio.android.data.model.EndpointPlatformType
import com.valtevio.stubs.CloudSyncStub
import com.valtevio.stubs.NewApiSiteStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class EndpointsTest {
    companion object {
        // The site displays its own currency at 2 per dollar; its quota still counts in USD, so the
        // amounts below are dollars.
        val site = NewApiSiteStub().apply { quotaDisplayType = "CUSTOM"; customCurrencyExchangeRate = 2.0 }.start()
        var keys = 0
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** A fresh sk key at the site, so each test starts from its own quota. */
    private fun key(granted: Long, used: Long = 0): String = "sk-${++keys}".also { site.addKey(it, granted, used) }

    private fun endpoints() = runBlocking { rule.repository.getAllEndpoints() }

    private fun history(endpointId: String) = runBlocking { rule.app.database.quotaDao().getAllQuotaHistory() }
        .filter { it.endpointId == endpointId }

    /** Lets the clock run on, as a minute passing on the device would. */
    private fun passTime(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    /** Adds an endpoint for the key from the Me tab and waits for the progress tab to show remaining. */
    private fun addAndShow(sk: String, remaining: String, vararg fields: Pair<String, String>) {
        rule.addEndpoint(site.baseUrl, sk, *fields)
        rule.openTab("Progress")
        rule.waitForText(remaining)
    }

    @Test
    fun addDetectsTheTokenUsageApiAndMakesTheFirstEndpointActive() {
        rule.addEndpoint(site.baseUrl, key(1_000_000, 250_000), "名称" to "Relay")
        rule.waitForText("入口已保存。")
        val saved = endpoints().single()
        assertEquals(EndpointPlatformType.NEW_API.name, saved.platformType)
        assertEquals("${site.baseUrl}/api/usage/token/", saved.url)
        assertTrue(saved.isActive)
        rule.openTab("Progress")
        rule.waitForText("$1.50")

        // A host typed with no scheme: https fails there, and the key is not sent over plain http,
        // so the site is taken as a console that needs a login.
        rule.addEndpoint(site.baseUrl.removePrefix("http://"), key(1_000_000), "名称" to "Bare")
        rule.waitUntil(60_000) { endpoints().size == 2 }
        assertEquals(EndpointMode.CONSOLE_REAL_QUOTA.name, endpoints().single { it.name == "Bare" }.endpointMode)
    }

    @Test
    fun addKeepsTypedMappingsAndRejectsWhatCannotBeQueried() {
        openForm()
        rule.type("API Key", "sk-x")
        rule.clickInDialog("Add")
        rule.waitForText("请输入查询入口 URL。")
        // The form stays open with what was typed.
        rule.type("URL", "${site.baseUrl}/api/status")
        rule.type("Headers", "X-Team: quota")
        rule.type("Total", "data.quota_per_unit")
        rule.type("Remaining", "data.usd_exchange_rate")
        rule.type("Used", "data.start_time")
        rule.clickInDialog("Add")
        rule.waitForText("入口已保存。")
        val typed = endpoints().single()
        assertEquals(EndpointPlatformType.GENERIC.name, typed.platformType)
        assertEquals("X-Team: quota", typed.headersText)
        assertEquals("data.usd_exchange_rate", typed.remainingQuotaPath)

        // A server that answers none of the probes, with no paths typed.
        val elsewhere = CloudSyncStub().start()
        try {
            rule.addEndpoint(elsewhere.baseUrl, "sk-none")
            rule.waitForText("没有找到支持 sk Key 查询额度的接口")
            assertEquals(1, endpoints().size)
        } finally {
            elsewhere.stop()
        }
    }

    private fun openForm() {
        rule.openTab("Me")
        rule.click("Add")
    }

    @Test
    fun refreshReadsTheSiteAgainAndStoresHistory() {
        val sk = key(1_000_000, 100_000)
        addAndShow(sk, "$1.80")
        val id = endpoints().single().id
        val before = history(id).size

        passTime(5)
        site.spendKey(sk, 300_000)
        rule.click("Refresh now")
        rule.waitForText("刷新完成")
        rule.waitForText("$1.20")
        // Remaining and used come from one rounded figure and add up to 100.
        rule.waitForText("60%", substring = false)
        rule.waitForText("40%", substring = false)
        assertEquals(before + 1, history(id).size)

        // The 60 s loop reads the site again on its own.
        site.spendKey(sk, 100_000)
        passTime(61)
        rule.waitForText("$1.00")
        assertEquals(before + 2, history(id).size)
    }

    @Test
    fun rateLimitShowsTheMessageAndTheLoopSkipsTheEndpoint() {
        val sk = key(1_000_000)
        addAndShow(sk, "$2.00")
        val id = endpoints().single().id

        site.rateLimitNext(retryAfterSeconds = 150)
        passTime(5)
        rule.click("Refresh now")
        rule.waitForText("请等待 150 秒后再刷新")
        val before = history(id).size
        site.spendKey(sk, 500_000)
        // The loop's next turn falls inside the Retry-After window, so it skips the endpoint.
        passTime(61)
        assertEquals(before, history(id).size)
        rule.waitForText("$2.00")
        // A manual refresh is still allowed.
        rule.click("Refresh now")
        rule.waitForText("$1.00")
        assertEquals(before + 1, history(id).size)
    }

    @Test
    fun logsTabShowsUsageSpentBetweenRefreshes() {
        val sk = key(2_000_000)
        addAndShow(sk, "$4.00")
        site.spendKey(sk, 250_000)
        passTime(5)
        rule.click("Refresh now")
        rule.waitForText("$3.50")
        rule.openTab("Logs")
        rule.waitForText("Today usage")
        rule.waitForText("$0.50")
        rule.waitForText("Active days")
    }

    @Test
    fun managementSetsActiveRefreshesAndDeletes() {
        rule.addEndpoint(site.baseUrl, key(1_000_000), "名称" to "First")
        rule.waitForText("入口已保存。")
        val second = key(3_000_000)
        rule.addEndpoint(site.baseUrl, second, "名称" to "Second")
        // The form closes once the endpoint is saved.
        rule.waitUntil(30_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        val (first, other) = endpoints().partition { it.name == "First" }.let { it.first.single() to it.second.single() }
        assertTrue(first.isActive)

        rule.click("Second")
        rule.clickInDialog("Set active")
        rule.waitUntil(30_000) { endpoints().single { it.isActive }.id == other.id }
        site.spendKey(second, 1_000_000)
        rule.clickInDialog("Refresh")
        rule.waitForText("刷新完成：Second")
        rule.clickInDialog("Close")
        rule.openTab("Progress")
        rule.waitForText("$4.00")

        rule.openTab("Me")
        rule.click("Second")
        rule.clickInDialog("Delete")
        rule.waitForText("入口已删除。")
        val left = endpoints().single()
        assertEquals(first.id, left.id)
        assertTrue(left.isActive)
        assertTrue(history(other.id).isEmpty())
        assertEquals(null, runBlocking { rule.repository.getSnapshotByEndpointId(other.id) })
    }

    @Test
    fun alertIsPostedOnceWhenRemainingFallsToTheThresholdTypedAsAPercent() {
        shadowOf(rule.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = rule.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val sk = key(1_000_000)
        addAndShow(sk, "$2.00", "名称" to "Alert", "%" to "30")
        assertEquals(0, shadowOf(notifications).size())

        site.spendKey(sk, 750_000)
        passTime(5)
        rule.click("Refresh now")
        rule.waitForText("$0.50")
        rule.waitUntil(30_000) { shadowOf(notifications).size() == 1 }
        val text = shadowOf(notifications).allNotifications.single().extras.getString("android.text")!!
        assertTrue(text, text.contains("25%") && text.contains("30%"))

        notifications.cancelAll()
        site.spendKey(sk, 50_000)
        passTime(5)
        rule.click("Refresh now")
        rule.waitForText("$0.40")
        assertEquals(0, shadowOf(notifications).size())

        // The edit form shows the stored ratio as the percent that was typed.
        rule.openTab("Me")
        rule.click("Alert")
        rule.clickInDialog("Edit")
        rule.waitForText("30", substring = false)
    }
}

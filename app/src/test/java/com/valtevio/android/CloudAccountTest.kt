/*
 * Drives the Me tab's cloud account form against two local HTTP stubs, checking that registering
 * validates the form and pushes local endpoints, that signing in on an emptied database brings
 * them back, that saves and deletes made while signed in reach the cloud, and that signing out
 * keeps local data. The stubs in the companion object live for the whole class, so every test uses
 * its own account name, and a shared counter keeps the sk keys distinct. Endpoints are added
 * through the UI, then read back through the repository, the Room DAO and the cloud stub's
 * per-account queries.
 */
package com.valtevio.android

import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.valtevio.android.data.cloud.CloudSessionStore
import com.valtevio.stubs.CloudSyncStub
import com.valtevio.stubs.NewApiSiteStub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class CloudAccountTest {
    /**
     * Started once and shared by every test in the class; keys only ever grows, so no two tests
     * add the same sk key to the shared site.
     */
    companion object {
        val site = NewApiSiteStub().start()
        val cloud = CloudSyncStub().start()
        var keys = 0

        init {
            // Before any application (and so CloudApiClient) is created: the default address is never called.
            System.setProperty("valtevio.cloud.baseUrl", cloud.baseUrl)
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the database of the application the rule is currently running.
     */
    private val dao get() = rule.app.database.quotaDao()

    private fun endpointIds() = runBlocking { rule.repository.getAllEndpoints() }.map { it.id }.toSet()

    /** Adds an endpoint at the New API site stand-in; the active one is refreshed at once, so it waits for that. */
    private fun addEndpoint(name: String): String {
        // The first call makes "sk-cloud-1"; each key has 1,000,000 granted and nothing used.
        val sk = "sk-cloud-${++keys}".also { site.addKey(it, granted = 1_000_000, used = 0) }
        val before = endpointIds()
        rule.addEndpoint(site.baseUrl, sk, "名称" to name)
        // Waits both for exactly one more saved id and for the form dialog to close, so the next
        // step does not act on a half-open form.
        rule.waitUntil(30_000) { endpointIds().size == before.size + 1 && rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        // single() fails the test unless exactly one new id appeared.
        val id = (endpointIds() - before).single()
        // Only when the list was empty is the new endpoint the active one, so only then is its
        // first history row waited for.
        if (before.isEmpty()) rule.waitUntil(30_000) { runBlocking { dao.getAllQuotaHistory() }.any { it.endpointId == id } }
        return id
    }

    /** Types into the Me tab's cloud section, scrolling the tab to the field first. */
    private fun fill(field: String, value: String) {
        rule.openTab("Me")
        rule.type(field, value, replace = true)
    }

    /**
     * Account is filled before Password, each after reopening the Me tab, and only then is the
     * button clicked.
     */
    private fun submit(button: String, account: String, password: String) {
        fill("Account", account)
        fill("Password", password)
        rule.click(button)
    }

    @Test
    fun registerChecksTheFormSignsInAndPushesTheLocalEndpoints() {
        val id = addEndpoint("Relay")
        // "al" has 2 characters and "short" has 5, so each submit trips one length check and
        // nothing reaches the cloud.
        submit("Register", "al", "password1")
        rule.waitForText("账号至少需要 3 个字符。")
        submit("Register", "alice", "short")
        rule.waitForText("密码至少需要 8 个字符。")
        assertEquals(emptySet<String>(), cloud.endpointIds("alice"))

        submit("Register", "alice", "password1")
        rule.waitForText("Signed in: alice")
        rule.waitForText("注册成功，已同步本机配置。")
        assertEquals(setOf(id), cloud.endpointIds("alice"))
        assertTrue(cloud.historyCount("alice") >= 1)

        // Registering the taken name again, with another password, shows the server's error and
        // leaves the form signed out.
        rule.click("Sign out")
        submit("Register", "alice", "another-password")
        rule.waitForText("Username already registered")
        rule.waitForText("Register or sign in")
    }

    @Test
    fun signInOnASecondInstallBringsTheFirstInstallsData() {
        val first = addEndpoint("First")
        val second = addEndpoint("Second")
        rule.click("Second")
        rule.clickInDialog("Set active")
        rule.waitUntil(30_000) { runBlocking { dao.getSnapshotByEndpointId(second) } != null }
        rule.clickInDialog("Close")
        submit("Register", "bob", "password1")
        rule.waitForText("注册成功，已同步本机配置。")
        // Read before signing out, so they can be compared with what the cloud restores later.
        val snapshot = runBlocking { dao.getSnapshotByEndpointId(first) }
        val history = runBlocking { dao.getAllQuotaHistory() }
        assertEquals(setOf(first, second), cloud.endpointIds("bob"))

        // The second install: signed out, every table empty, as after clearing the app's data.
        rule.click("Sign out")
        rule.waitForText("Register or sign in")
        val database = rule.app.database
        // Runs on Dispatchers.IO because Room does not allow clearAllTables on the main thread.
        runBlocking(Dispatchers.IO) { database.clearAllTables() }
        rule.waitForText("No saved endpoints.")
        submit("Sign in", "bob", "wrong-password")
        rule.waitForText("Invalid username or password")

        submit("Sign in", "bob", "password1")
        rule.waitForText("登录成功，已同步云端配置。")
        rule.waitForText("Signed in: bob")
        val endpoints = runBlocking { rule.repository.getAllEndpoints() }
        assertEquals(setOf(first, second), endpoints.map { it.id }.toSet())
        // The active flag comes back from the cloud along with the endpoints themselves.
        assertEquals(second, endpoints.single { it.isActive }.id)
        // First is not active here, so nothing refreshes it: its snapshot is the first install's.
        assertEquals(snapshot, runBlocking { dao.getSnapshotByEndpointId(first) })
        // containsAll rather than equality, because refreshes after the restore may add rows of
        // their own.
        assertTrue(runBlocking { dao.getAllQuotaHistory() }.containsAll(history))
        rule.openTab("Progress")
        // The active endpoint's 1,000,000 remaining at this site's 500,000 per dollar shows as
        // $2.00.
        rule.waitForText("$2.00")
    }

    @Test
    fun syncNowAndSavesOrDeletesWhileSignedInReachTheCloud() {
        submit("Register", "carol", "password1")
        rule.waitForText("Signed in: carol")
        // Saving and deleting while signed in sync silently.
        val first = addEndpoint("First")
        rule.waitUntil(30_000) { cloud.endpointIds("carol") == setOf(first) }
        val second = addEndpoint("Second")
        rule.waitUntil(30_000) { cloud.endpointIds("carol") == setOf(first, second) }
        rule.click("Second")
        rule.clickInDialog("Delete")
        rule.waitForText("入口已删除。")
        rule.waitUntil(30_000) { cloud.endpointIds("carol") == setOf(first) }

        // Saved while the cloud cannot be reached: the silent sync fails quietly, Sync now pushes it later.
        val port = cloud.baseUrl.substringAfterLast(':').toInt()
        cloud.stop()
        // finally restarts the cloud even when addEndpoint throws.
        val offline = try { addEndpoint("Offline") } finally { cloud.start(port) }
        assertEquals(setOf(first), cloud.endpointIds("carol"))
        rule.click("Sync now")
        rule.waitForText("云端同步完成。")
        assertEquals(setOf(first, offline), cloud.endpointIds("carol"))
    }

    @Test
    fun signOutClearsTheSessionAndKeepsLocalData() {
        val id = addEndpoint("Kept")
        submit("Register", "dave", "password1")
        rule.waitForText("Signed in: dave")
        // A new store on the application context reads the session that sign-in left behind.
        assertEquals("dave", CloudSessionStore(rule.app).current()?.username)
        rule.click("Sign out")
        rule.waitForText("已退出云账号。")
        rule.waitForText("Register or sign in")
        // A store opened anew reads what is on disk: no session there either.
        assertNull(CloudSessionStore(rule.app).current())
        assertEquals(setOf(id), endpointIds())
        assertTrue(runBlocking { dao.getSnapshotByEndpointId(id) } != null)
    }
}

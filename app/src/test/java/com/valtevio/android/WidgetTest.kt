/*
 * Places the quota widget under Robolectric and checks it end to end against a NewApiSiteStub key.
 * The test adds an endpoint through the app. place then binds the widget id, sends the update
 * broadcast and launches the configure activity for a result, and finished waits for that result.
 * The Glance state must hold the saved endpoint's id, and both cards must show the key's figures,
 * again after a spend and a refresh. A cancelled second placement must store nothing.
 */
package com.valtevio.android

import android.app.Activity
import android.app.Instrumentation
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.datastore.preferences.core.Preferences
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.valtevio.android.widget.QuotaWidget
import com.valtevio.android.widget.QuotaWidgetConfigureActivity
import com.valtevio.android.widget.QuotaWidgetReceiver
import com.valtevio.stubs.NewApiSiteStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.xmlpull.v1.XmlPullParser

@RunWith(AppTestRunner::class)
class WidgetTest {
    companion object {
        /**
         * The expected $2.00 and $1.50 equal the 1,000,000 granted and the 750,000 left, each
         * divided by the stub's default quota_per_unit of 500,000. 750,000 of 1,000,000 is the 75%
         * the wide card shows.
         */
        val site = NewApiSiteStub().start().apply { addKey("sk-widget", granted = 1_000_000, used = 250_000) }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val manager get() = AppWidgetManager.getInstance(rule.app)

    /** The provider as the system reads it: the receiver's meta-data names the widget's info XML. */
    private fun providerInfo(): AppWidgetProviderInfo {
        val provider = ComponentName(rule.app, QuotaWidgetReceiver::class.java)
        val pm = rule.app.packageManager
        val parser = pm.getReceiverInfo(provider, PackageManager.GET_META_DATA)
            .loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
        // Skips to the first start tag, the root element, whose configure attribute is read next.
        while (parser.next() != XmlPullParser.START_TAG) continue
        return AppWidgetProviderInfo().apply {
            this.provider = provider
            // The attribute is used as a full class name as it stands. Where it is absent,
            // getAttributeValue gives null and the ComponentName constructor throws.
            configure = ComponentName(rule.app, parser.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"))
        }
    }

    /** Placing the widget: the id is bound, the system sends the provider its update, the launcher opens the configure activity. */
    private fun place(id: Int): ActivityScenario<QuotaWidgetConfigureActivity> {
        val info = providerInfo()
        shadowOf(manager).addInstalledProvider(info)
        // Without this the bind call returns false and the id stays unbound.
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        manager.bindAppWidgetIdIfAllowed(id, info.provider)
        rule.app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
        return ActivityScenario.launchActivityForResult(
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
        )
    }

    private fun finished(scenario: ActivityScenario<*>): Instrumentation.ActivityResult {
        rule.waitUntil(30_000) {
            var finishing = false
            // isFinishing turns true once the activity calls finish; only then is scenario.result
            // read, and close tears the scenario down.
            scenario.onActivity { finishing = it.isFinishing }
            finishing
        }
        return scenario.result.also { scenario.close() }
    }

    /** A control of the configure screen; the app's Me tab behind it lists the same names. */
    private fun clickInConfigure(label: String) =
        rule.click(label, hasClickAction() and hasAnyAncestor(hasAnyDescendant(hasText("保存小组件配置"))))

    private fun state(id: Int): Preferences = runBlocking {
        getAppWidgetState(rule.app, PreferencesGlanceStateDefinition, GlanceAppWidgetManager(rule.app).getGlanceIdBy(id))
    }

    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The square card: the host without a size applies the smallest of the widget's layouts. */
    private fun square(id: Int) = texts(shadowOf(manager).getViewFor(id))

    /** The wide card: the widget's last RemoteViews, which the shadow keeps, applied at 250 x 110 dp. */
    private fun wide(id: Int): List<String> {
        // widgetInfos and lastRemoteViews are private shadow fields read by reflection. getValue
        // throws for an id that was never bound, and no RemoteViews yet gives an empty list.
        val info = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos").getValue(id)
        val views = ReflectionHelpers.getField<RemoteViews>(info, "lastRemoteViews") ?: return emptyList()
        // The SizeF overload of apply picks the layout that fits 250 x 110 dp.
        return texts(views.apply(rule.app, FrameLayout(rule.app), null, SizeF(250f, 110f)))
    }

    /** Glance composes on the main looper and paces its frames with delays, so the clock moves while waiting. */
    private fun waitForWidget(id: Int, square: List<String>, wide: List<String>) = try {
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            // containsAll ignores order and extra texts, so only the listed strings must appear.
            square(id).containsAll(square) && wide(id).containsAll(wide)
        }
    } catch (timeout: Throwable) {
        throw AssertionError("widget $id shows ${square(id)} and ${wide(id)}", timeout)
    }

    @Test
    fun placedWidgetIsConfiguredDrawnAndRefreshed() {
        // Glance draws in a WorkManager job, and WorkManager is one per process: this test's own.
        WorkManagerTestInitHelper.initializeTestWorkManager(rule.app, Configuration.Builder().build())
        // The name field's default is replaced with Relay, the label later clicked in the
        // configure screen.
        rule.addEndpoint(site.baseUrl, "sk-widget", "名称" to "Relay")
        // Waits for the confirmation text, so the endpoint exists before the configure screen
        // lists endpoints.
        rule.waitForText("入口已保存。")

        val placed = place(7)
        clickInConfigure("Relay")
        clickInConfigure("保存小组件配置")
        val result = finished(placed)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(7, result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // single() also asserts that exactly one endpoint is saved.
        assertEquals(runBlocking { rule.repository.getAllEndpoints() }.single().id, state(7)[QuotaWidget.endpointIdKey])
        waitForWidget(7, listOf("Relay", "总额度", "$2.00", "剩余额度", "$1.50"), listOf("Relay", "$1.50", "总额度 $2.00", "75%"))

        // Used grows from 250,000 to 750,000, leaving 250,000 of 1,000,000: $0.50 left and 25% on
        // the wide card.
        site.spendKey("sk-widget", 500_000)
        // Advances the main looper's clock by 5 s and runs what was posted or delayed in that span
        // before the refresh is asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        rule.openTab("Progress")
        rule.click("Refresh now")
        rule.waitForText("$0.50")
        waitForWidget(7, listOf("Relay", "$2.00", "$0.50"), listOf("Relay", "$0.50", "总额度 $2.00", "25%"))

        val cancelled = place(8)
        clickInConfigure("取消")
        assertEquals(Activity.RESULT_CANCELED, finished(cancelled).resultCode)
        assertNull(state(8)[QuotaWidget.endpointIdKey])
    }
}

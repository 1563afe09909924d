/*
 * Shows one endpoint's quota on the home screen: WidgetContent reads the endpoint id from the
 * widget's Preferences state, then loads that endpoint and observes its latest snapshot through
 * the application's repository while also collecting the display-unit mode. It picks a wide
 * progress card or a square summary card by the width being composed, and both format their
 * amounts through QuotaValuePresenter with the endpoint's detected features. remainingRatio
 * supplies the bar's fraction, and a tap anywhere opens MainActivity.
 */
package com.valtevio.android.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.LocalState
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.LinearProgressIndicator
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.valtevio.android.MainActivity
import com.valtevio.android.ValteVioApplication
import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.QuotaSnapshotEntity
import com.valtevio.android.data.model.DetectedPlatformFeatures
import com.valtevio.android.ui.theme.DisplayUnitMode
import com.valtevio.android.util.Formatting
import com.valtevio.android.util.QuotaValuePresenter

/**
 * Glance app widget — displays quota data on the Android home screen.
 */
class QuotaWidget : GlanceAppWidget() {

    /**
     * WidgetContent reads endpointIdKey from this Preferences-backed state, so its cast to
     * Preferences depends on this definition.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition
    /**
     * Glance composes the content once for each listed size and reports it through LocalSize, so
     * with a 220dp cut-off the 250dp size gets the wide card and the 150dp size the square one.
     */
    override val sizeMode = SizeMode.Responsive(
        setOf(
            DpSize(250.dp, 110.dp),
            DpSize(150.dp, 150.dp),
        ),
    )

    /**
     * Later changes reach the widget through the produceState flows inside WidgetContent.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            WidgetContent(context)
        }
    }

    /**
     * The same key must be used both by the code that writes the widget's endpoint choice and by
     * WidgetContent, which reads it.
     */
    companion object {
        /** Preferences key for widget configuration */
        val endpointIdKey: Preferences.Key<String> = stringPreferencesKey("endpoint_id")
    }
}

@Composable
fun WidgetContent(context: Context) {
    // This cast holds only because stateDefinition is PreferencesGlanceStateDefinition.
    val state = LocalState.current as Preferences
    val endpointId = state[QuotaWidget.endpointIdKey]
    // This assumes the process's application object is ValteVioApplication; otherwise the cast
    // throws.
    val repository = (context.applicationContext as ValteVioApplication).repository
    val size = LocalSize.current

    // The widget shows REAL_CURRENCY until the store's first emission arrives.
    val displayUnitState = produceState(initialValue = DisplayUnitMode.REAL_CURRENCY, context) {
        val app = context.applicationContext as ValteVioApplication
        app.displayUnitPreferenceStore.displayUnitMode.collect { value = it }
    }
    // This is keyed on endpointId, so the collection restarts when the stored id changes. It
    // keeps running, so a refresh that stores a new snapshot recomposes the running session. With
    // no id it stays null and the card shows its placeholders.
    val snapshotState = produceState<QuotaSnapshotEntity?>(initialValue = null, endpointId) {
        endpointId?.let { id -> repository.observeSnapshot(id).collect { value = it } }
    }
    // The block runs once per endpointId and assigns a single result, so the endpoint is read
    // again only when the stored id changes.
    val endpointState = produceState<EndpointConfigEntity?>(initialValue = null, endpointId) {
        value = endpointId?.let { repository.getEndpointById(it) }
    }

    val snapshot = snapshotState.value
    val endpoint = endpointState.value
    // While the endpoint is null, either because it is still loading or because it was not found,
    // formatting uses default features.
    val features = endpoint?.let { DetectedPlatformFeatures.fromJson(it.detectedFeaturesJson) }
        ?: DetectedPlatformFeatures()
    val action = actionStartActivity(Intent(context, MainActivity::class.java))

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(WidgetPalette.background)
            .cornerRadius(28.dp)
            .clickable(action)
            .padding(14.dp)
    ) {
        // For example, a 250dp-wide widget takes the wide card and a 150dp one the square card.
        val isWide = size.width >= 220.dp
        if (isWide) {
            WideProgressWidgetCard(endpoint = endpoint, snapshot = snapshot, mode = displayUnitState.value, features = features)
        } else {
            SquareSummaryWidgetCard(endpoint = endpoint, snapshot = snapshot, mode = displayUnitState.value, features = features)
        }
    }
}

@Composable
private fun WideProgressWidgetCard(
    endpoint: EndpointConfigEntity?,
    snapshot: QuotaSnapshotEntity?,
    mode: DisplayUnitMode,
    features: DetectedPlatformFeatures
) {
    // With no snapshot, every argument is null or false, so the presenter decides what a missing
    // amount looks like.
    val remaining = QuotaValuePresenter.format(snapshot?.remainingQuota, mode, features, snapshot?.remainingQuotaText, snapshot?.isUnlimited == true)
    val total = QuotaValuePresenter.format(snapshot?.totalQuota, mode, features, snapshot?.totalQuotaText, snapshot?.isUnlimited == true)
    // Clamping keeps the bar valid when remaining exceeds total or is negative: a ratio of 1.2
    // draws as 1 and -0.1 as 0.
    val progress = remainingRatio(snapshot).coerceIn(0f, 1f)

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(WidgetPalette.innerCard)
            .cornerRadius(24.dp)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A placeholder name is shown while there is no endpoint, for instance when no id is
        // stored.
        Text(
            text = endpoint?.name ?: "未配置入口",
            style = TextStyle(color = WidgetPalette.primaryText, fontWeight = FontWeight.Bold),
            maxLines = 1
        )
        Spacer(modifier = GlanceModifier.height(10.dp))
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            Text(text = "剩余额度", style = TextStyle(color = WidgetPalette.secondaryText))
            // The weighted spacer takes all free width, which pushes the amount to the right edge.
            Spacer(modifier = GlanceModifier.defaultWeight())
            Text(text = remaining, style = TextStyle(color = WidgetPalette.primaryText, fontWeight = FontWeight.Bold))
        }
        Spacer(modifier = GlanceModifier.height(10.dp))
        LinearProgressIndicator(
            progress = progress,
            modifier = GlanceModifier.fillMaxWidth().height(14.dp),
            color = WidgetPalette.accent,
            backgroundColor = WidgetPalette.track
        )
        Spacer(modifier = GlanceModifier.height(10.dp))
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            Text(text = "总额度 $total", style = TextStyle(color = WidgetPalette.secondaryText))
            Spacer(modifier = GlanceModifier.defaultWeight())
            // toInt truncates rather than rounds, so a progress of 0.999 shows as 99%.
            Text(text = "${(progress * 100).toInt()}%", style = TextStyle(color = WidgetPalette.accent, fontWeight = FontWeight.Bold))
        }
    }
}

@Composable
private fun SquareSummaryWidgetCard(
    endpoint: EndpointConfigEntity?,
    snapshot: QuotaSnapshotEntity?,
    mode: DisplayUnitMode,
    features: DetectedPlatformFeatures
) {
    val total = QuotaValuePresenter.format(snapshot?.totalQuota, mode, features, snapshot?.totalQuotaText, snapshot?.isUnlimited == true)
    val remaining = QuotaValuePresenter.format(snapshot?.remainingQuota, mode, features, snapshot?.remainingQuotaText, snapshot?.isUnlimited == true)

    Column(
        modifier = GlanceModifier.fillMaxSize()
    ) {
        Box(
            modifier = GlanceModifier
                .fillMaxWidth()
                .background(WidgetPalette.innerCard)
                .cornerRadius(20.dp)
                .padding(12.dp)
        ) {
            Column {
                Text(
                    text = endpoint?.name ?: "未配置入口",
                    style = TextStyle(color = WidgetPalette.primaryText, fontWeight = FontWeight.Bold),
                    maxLines = 2
                )
                Spacer(modifier = GlanceModifier.height(10.dp))
                Row(modifier = GlanceModifier.fillMaxWidth()) {
                    // Both cards take defaultWeight, so they split the row's width equally around
                    // the 8dp gap.
                    MetricCard(title = "总额度", value = total, modifier = GlanceModifier.defaultWeight())
                    Spacer(modifier = GlanceModifier.width(8.dp))
                    MetricCard(title = "剩余额度", value = remaining, modifier = GlanceModifier.defaultWeight())
                }
                Spacer(modifier = GlanceModifier.height(8.dp))
                // The update time comes from the snapshot and may be null when no snapshot exists,
                // so it is left to Formatting.time.
                Text(text = "更新 ${Formatting.time(snapshot?.updatedAtEpochMillis)}", style = TextStyle(color = WidgetPalette.secondaryText))
            }
        }
    }
}

@Composable
private fun MetricCard(title: String, value: String, modifier: GlanceModifier = GlanceModifier) {
    Column(
        modifier = modifier
            .background(WidgetPalette.innerCard)
            .cornerRadius(20.dp)
            .padding(horizontal = 10.dp, vertical = 12.dp)
    ) {
        Text(text = title, style = TextStyle(color = WidgetPalette.secondaryText))
        Spacer(modifier = GlanceModifier.height(6.dp))
        Text(text = value, style = TextStyle(color = WidgetPalette.primaryText, fontWeight = FontWeight.Bold), maxLines = 2)
    }
}

// Unlimited quotas and non-positive totals count as full; missing values as empty.
private fun remainingRatio(snapshot: QuotaSnapshotEntity?): Float {
    // A missing total or remaining gives 0 before the unlimited flag is checked, so an unlimited
    // snapshot that lacks either value still draws an empty bar.
    val total = snapshot?.totalQuota ?: return 0f
    val remaining = snapshot.remainingQuota ?: return 0f
    if (snapshot.isUnlimited || total <= 0.0) return 1f
    // The division is done in Double and then narrowed: 250000 remaining of 1000000 total gives
    // 0.25, which the wide card shows as 25%.
    return (remaining / total).toFloat()
}

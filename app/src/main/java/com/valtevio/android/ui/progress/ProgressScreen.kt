/*
 * Shows quota for the active endpoint: remaining, total and used figures, a remaining-share bar
 * with percentages, the last update time and a refresh button. With no endpoint, it shows a prompt
 * whose button calls onOpenMe and returns early. Figures are formatted using the features parsed
 * from the endpoint's stored JSON. The snapshot may be null, and then every figure is formatted
 * from null values.
 */
package com.valtevio.android.ui.progress

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.QuotaSnapshotEntity
import com.valtevio.android.data.model.DetectedPlatformFeatures
import com.valtevio.android.ui.i18n.AppStrings
import com.valtevio.android.ui.logs.calculateQuotaProgress
import com.valtevio.android.ui.theme.DisplayUnitMode
import com.valtevio.android.util.Formatting
import com.valtevio.android.util.QuotaValuePresenter
import kotlin.math.roundToInt

/**
 * The active endpoint's quota overview; with no endpoint, an empty state that leads to the Me tab.
 */
@Composable
fun ProgressScreen(
    endpoint: EndpointConfigEntity?,
    snapshot: QuotaSnapshotEntity?,
    displayUnitMode: DisplayUnitMode,
    strings: AppStrings,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    onOpenMe: () -> Unit,
) {
    // Returning here keeps the code below free to treat endpoint as non-null.
    if (endpoint == null) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(strings.noEndpointTitle, style = MaterialTheme.typography.titleLarge)
            Text(strings.noEndpointBody, modifier = Modifier.padding(vertical = 12.dp))
            Button(onClick = onOpenMe) { Text(strings.configureNow) }
        }
        return
    }
    // Parsed again on each recomposition; it steers how QuotaValuePresenter formats every value
    // below.
    val features = DetectedPlatformFeatures.fromJson(endpoint.detectedFeaturesJson)
    // Only an explicit true counts, so a missing snapshot is treated as not unlimited.
    val isUnlimited = snapshot?.isUnlimited == true
    // Remaining and total receive the unlimited flag and the snapshot's text fields; the used
    // figure is formatted from the daily value without the flag.
    val remaining = QuotaValuePresenter.format(snapshot?.remainingQuota, displayUnitMode, features, snapshot?.remainingQuotaText, isUnlimited)
    val total = QuotaValuePresenter.format(snapshot?.totalQuota, displayUnitMode, features, snapshot?.totalQuotaText, isUnlimited)
    val used = QuotaValuePresenter.format(snapshot?.dailyQuota, displayUnitMode, features, snapshot?.dailyQuotaText)
    // The ratios come from total and remaining only; the used figure shown above plays no part in
    // them.
    val progress = calculateQuotaProgress(snapshot?.totalQuota, snapshot?.remainingQuota)
    // One rounded figure for both lines, so remaining and used add up to 100; with no total both stay 0.
    val remainingPercent = (progress.remainingRatio * 100).roundToInt()
    // For example, a remaining ratio of 0.374 gives remainingPercent 37 and usedPercent 63.
    val usedPercent = if (progress.usedRatio > 0f) 100 - remainingPercent else 0

    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The spacer lambdas are shared instances from ComposableSingletonsProgressScreen.
        item(content = ComposableSingletonsProgressScreen.smallSpacer)
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(endpoint.name, style = MaterialTheme.typography.titleMedium)
                    Text(strings.quotaOverview, style = MaterialTheme.typography.labelMedium)
                    QuotaLine(strings.remainingQuota, remaining)
                    QuotaLine(strings.totalQuota, total)
                    QuotaLine(strings.usedQuota, used)
                }
            }
        }
        item(content = ComposableSingletonsProgressScreen.smallSpacer)
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(strings.quotaProgress, style = MaterialTheme.typography.titleMedium)
                    // The bar fills with the remaining share, not the used share.
                    LinearProgressIndicator(
                        progress = { progress.remainingRatio },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    )
                    QuotaLine(strings.remaining, "$remainingPercent%")
                    QuotaLine(strings.used, "$usedPercent%")
                    // Formats the snapshot's update time, or null when there is no snapshot.
                    QuotaLine(strings.lastUpdated, Formatting.time(snapshot?.updatedAtEpochMillis))
                }
            }
        }
        item(content = ComposableSingletonsProgressScreen.largeSpacer)
        item {
            // Disabled while a refresh runs, so taps can't start another; the label switches to
            // the refreshing text at the same time.
            Button(onClick = onRefresh, enabled = !isRefreshing, modifier = Modifier.fillMaxWidth()) {
                Text(if (isRefreshing) strings.refreshing else strings.refreshNow)
            }
        }
    }
}

/**
 * Same row layout as the summary lines on the logs screen: label left, value right.
 */
@Composable
private fun QuotaLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Text(value, style = MaterialTheme.typography.titleSmall)
    }
}

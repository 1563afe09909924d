/*
 * Renders one endpoint's usage history as a scrolling list: a summary card, a month heat map, an
 * animated dot strip and one row per timeline entry. Nothing is remembered, so every recomposition
 * recomputes all figures from records through helpers in this package. Each quota value goes
 * through one formatter bound to the chosen display unit and the detected features. The private
 * composables below only draw the prepared data and hold no state apart from the particle
 * animation.
 */
package com.valtevio.android.ui.logs

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.valtevio.android.data.local.QuotaHistoryEntity
import com.valtevio.android.data.model.DetectedPlatformFeatures
import com.valtevio.android.ui.i18n.AppStrings
import com.valtevio.android.ui.theme.DisplayUnitMode
import com.valtevio.android.util.Formatting
import com.valtevio.android.util.QuotaValuePresenter

/**
 * Usage built from the active endpoint's quota history: summary, month heat map, particle field and
 * timeline.
 */
@Composable
fun LogsScreen(
    endpointName: String?,
    records: List<QuotaHistoryEntity>,
    displayUnitMode: DisplayUnitMode,
    supportedFeatures: DetectedPlatformFeatures,
    strings: AppStrings,
) {
    val summary = summarizeUsageHistory(records)
    val heatmap = buildMonthlyUsageHeatmapFromHistory(records)
    val timeline = buildUsageTimeline(records)
    // The fixed arguments set the dot count range and the animation period. The resulting spec's
    // dotCount, intensity and travelDurationMillis drive ParticleField.
    val particles = calculateParticleFieldSpec(records, baseDots = 12, maxExtraDots = 24, baseDurationMillis = 4000)
    // One shared formatter, so every quota figure in this list follows the same unit rules.
    val format = { value: Double? -> QuotaValuePresenter.format(value, displayUnitMode, supportedFeatures) }

    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The spacer lambdas come from a shared object, so each use reuses one instance.
        item(content = ComposableSingletonsLogsScreen.smallSpacer)
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Without an endpoint name, the title falls back to the no-endpoint string,
                    // but the cards still render from whatever records were passed.
                    Text(endpointName ?: strings.noEndpointTitle, style = MaterialTheme.typography.titleMedium)
                    SummaryLine(strings.todayUsage, format(summary.todayUsage))
                    SummaryLine(strings.weekUsage, format(summary.weekUsage))
                    SummaryLine(strings.totalUsageLabel, format(summary.totalUsage))
                    SummaryLine(strings.activeDaysLabel, summary.activeDays.toString())
                    SummaryLine(strings.peakDayLabel, "${summary.peakDayLabel} ${format(summary.peakDayUsage)}")
                }
            }
        }
        item(content = ComposableSingletonsLogsScreen.smallSpacer)
        item { UsageHeatmap(heatmap) }
        item(content = ComposableSingletonsLogsScreen.smallSpacer)
        item { ParticleField(particles) }
        item(content = ComposableSingletonsLogsScreen.largeSpacer)
        // One row per timeline entry. The bar length is the entry's intensity, read by the
        // indicator as a fraction of the full width.
        items(timeline) { entry ->
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                SummaryLine(Formatting.time(entry.timestampEpochMillis), format(entry.dailyQuota))
                LinearProgressIndicator(progress = { entry.intensity }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Label on the left, value on the right in a heavier style.
 */
@Composable
private fun SummaryLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Text(value, style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
private fun UsageHeatmap(heatmap: MonthlyUsageHeatmap) {
    val colors = MaterialTheme.colorScheme
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(heatmap.monthLabel, style = MaterialTheme.typography.titleMedium)
            // Cells fill rows seven at a time in list order. Any weekday alignment must already be
            // present in the cell list.
            heatmap.cells.chunked(7).forEach { week ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each cell's level is its usage divided by the month maximum. With a max of
                    // 10 and usage 4, the level is 0.4 and the alpha is 0.25 + 0.3 = 0.55. A zero
                    // max avoids division and leaves every cell in surfaceVariant. Any non-zero
                    // usage gets at least 0.25 alpha.
                    week.forEach { cell ->
                        val level = if (heatmap.maxUsage <= 0.0) 0f else (cell.usage / heatmap.maxUsage).toFloat()
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .background(
                                    if (level > 0f) colors.primary.copy(alpha = 0.25f + 0.75f * level) else colors.surfaceVariant,
                                    RoundedCornerShape(4.dp),
                                ),
                        )
                    }
                    // The last week keeps the cell width of full weeks.
                    repeat(7 - week.size) { Box(modifier = Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun ParticleField(spec: ParticleFieldSpec) {
    val color = MaterialTheme.colorScheme.primary
    // One linear 0-to-1 loop shared by every dot. Its period is travelDurationMillis, and it
    // restarts at 0 rather than reversing.
    val travel by rememberInfiniteTransition(label = "particles").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(spec.travelDurationMillis, easing = LinearEasing), RepeatMode.Restart),
        label = "travel",
    )
    Canvas(modifier = Modifier.fillMaxWidth().height(72.dp)) {
        // Dots are evenly spread in phase and move right together, wrapping through % 1. With 12
        // dots, dot 3 starts a quarter of the way across.
        repeat(spec.dotCount) { index ->
            val phase = (index.toFloat() / spec.dotCount + travel) % 1f
            // (index * 37) % 100 scatters dots over the height; dot 3 sits at 11% of it.
            val y = size.height * ((index * 37) % 100) / 100f
            // Alpha rises with spec.intensity; an intensity of 0.5 gives 0.3 + 0.35 = 0.65.
            drawCircle(color.copy(alpha = 0.3f + 0.7f * spec.intensity), radius = 3.dp.toPx(), center = Offset(size.width * phase, y))
        }
    }
}

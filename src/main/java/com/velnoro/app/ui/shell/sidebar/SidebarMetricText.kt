/*
 * Provides the sidebar metrics state through composition and turns a metric into text for its
 * count, availability, duration and summary.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.p3.ui.support.formatDurationMinutes
import com.velnoro.p3.ui.support.formatElapsed

/**
 * Defaults to a fixed empty state, so readers outside a provider see no metrics.
 */
val LocalMetricsState: ProvidableCompositionLocal<State<ShellSidebarMetricsState>> =
    staticCompositionLocalOf { EMPTY_STATE }

/**
 * Formats the metric's track count.
 */
fun formatCount(metric: ShellSidebarMetric): String = formatMetricCount(metric.totalCount)

fun formatAvailability(metric: ShellSidebarMetric): String {
    // The total is clamped to at least 0, and available to the range 0..total. For example, total
    // 10 with available 12 shows "10", and available 7 shows "7/10".
    val total = metric.totalCount.coerceAtLeast(0L)
    val available = metric.availableCount.coerceIn(0L, total)
    return if (available < total) {
        "${formatMetricCount(available)}/${formatMetricCount(total)}"
    } else {
        formatMetricCount(total)
    }
}

fun formatDuration(metric: ShellSidebarMetric): String = formatElapsed(metric.durationSeconds)

fun formatSummary(metric: ShellSidebarMetric): String {
    return buildString {
        append(formatMetricCount(metric.totalCount))
        // Only exactly 1 gets the singular; 0 gets the plural.
        append(if (metric.totalCount == 1L) " track" else " tracks")
        val duration = formatDurationMinutes(metric.durationSeconds)
        // The duration and its comma are added only when the formatter returns non-blank text.
        if (duration.isNotBlank()) {
            append(", ")
            append(duration)
        }
    }
}

private val EMPTY_STATE = object : State<ShellSidebarMetricsState> {
    override val value = ShellSidebarMetricsState()
}

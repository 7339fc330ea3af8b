/*
 * Loaded metrics keyed by item id, plus the ids currently marked as loading.
 */
package com.velnoro.app.ui.shell.sidebar

data class ShellSidebarMetricsState(
    val metrics: Map<String, ShellSidebarMetric> = emptyMap(),
    val loadingItemIds: Set<String> = emptySet(),
)

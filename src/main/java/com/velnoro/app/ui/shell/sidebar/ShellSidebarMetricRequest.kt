/*
 * Describes one item's metric load: a suspending loader tagged with fingerprint, revision and
 * priority.
 */
package com.velnoro.app.ui.shell.sidebar

internal data class ShellSidebarMetricRequest(
    val itemId: String,
    val fingerprint: String,
    val revision: Long,
    val priority: Int,
    val load: suspend () -> ShellSidebarMetric,
)

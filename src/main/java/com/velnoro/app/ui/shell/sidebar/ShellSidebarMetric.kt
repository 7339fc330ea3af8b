/*
 * Track counts and duration for a sidebar entry. The available count defaults to the total.
 */
package com.velnoro.app.ui.shell.sidebar

data class ShellSidebarMetric(
    val totalCount: Long,
    val availableCount: Long = totalCount,
    val durationSeconds: Long = 0L,
)

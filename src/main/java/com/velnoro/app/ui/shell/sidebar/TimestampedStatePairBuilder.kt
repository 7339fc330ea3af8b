/*
 * Pairs a sidebar input with its timestamp, the shape TimestampedStateCollector receives.
 */
package com.velnoro.app.ui.shell.sidebar

internal class TimestampedStatePairBuilder {
    suspend fun pairWithTimestamp(
        state: ShellSidebarInput,
        timestamp: Long,
    ): Pair<ShellSidebarInput, Long> =
        state to timestamp
}

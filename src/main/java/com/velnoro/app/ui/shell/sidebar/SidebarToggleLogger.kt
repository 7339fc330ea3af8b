/*
 * Builds a timing log line for a source expanding or collapsing, and is passed as a lambda so the
 * text is only built when called.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import kotlin.time.TimeSource

internal class SidebarToggleLogger(
    private val entry: ExpandableSourceEntry,
    private val waitedMs: Long?,
    private val markTime: TimeSource.Monotonic.ValueTimeMark,
    private val model: SidebarUiModel,
) : () -> String {
    override fun invoke(): String {
        val action = if (entry.expanded) "expand" else "collapse"
        // Both times are read at call time: elapsed counts from the entry's mark, buildMs from
        // markTime.
        val elapsed = entry.timeMark.elapsedNow().inWholeMilliseconds
        val buildMs = markTime.elapsedNow().inWholeMilliseconds
        val rows = model.sections.sumOf { it.items.size }
        // A null waitedMs prints as "null". Example: "Sidebar expand Foo: tap to tree 120ms
        // (waited 40ms, built 15ms, rows=12)".
        return "Sidebar $action ${entry.sourceName}: tap to tree ${elapsed}ms " +
            "(waited ${waitedMs}ms, built ${buildMs}ms, rows=$rows)"
    }
}

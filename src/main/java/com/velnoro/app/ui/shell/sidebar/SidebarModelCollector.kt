/*
 * Each tree-input record is turned into a sidebar model that is always emitted. When the
 * controller's expanded entry agrees with the record, a toggle summary is logged before emitting.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.TimeSource

/**
 * Maps [SidebarTreeInputs] to [SidebarUiModel], handling logging and timing detection.
 */
internal class SidebarModelCollector<T>(
    private val collector: FlowCollector<SidebarUiModel>,
    private val controller: ShellSidebarController,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val record = value as SidebarTreeInputs
        val treeStart = TimeSource.Monotonic.markNow()
        val candidate = ShellSidebarController.findExpandedEntry(controller)
        val matchingSummary =
            candidate?.takeIf {
                // `in` binds tighter than `==`, so an entry with expanded true matches only when
                // its name is in the set.
                it.sourceName in record.expandedSourceNames == it.expanded
            }
        // Read before the model is built, so it excludes that work; null when nothing matched.
        val durationMs = matchingSummary?.timeMark?.elapsedNow()?.inWholeMilliseconds
        val model = record.toUiModel()
        ShellSidebarController.recordTiming(controller, "tree", treeStart, record)
        if (matchingSummary != null) {
            ShellSidebarController.setLastTreeSource(controller, null)
            ShellSidebarController.logger(controller).log(
                "ShellSidebarController",
                message = SidebarToggleLogger(matchingSummary, durationMs, treeStart, model),
            )
        }
        collector.emit(model)
    }
}

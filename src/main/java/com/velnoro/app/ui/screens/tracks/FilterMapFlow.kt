/*
 * Maps each TrackScope from the source flow to a FilterNode built by the view model. It emits one
 * node per scope, in arrival order. Nothing runs until a collector subscribes.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.filtering.FilterNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilterMapFlow(
    private val source: Flow<TrackScope>,
    private val viewModel: TrackListViewModel
) : Flow<FilterNode> {
    override suspend fun collect(collector: FlowCollector<FilterNode>) {
        source.collect(FilterMapCollector(collector, viewModel))
    }

    private class FilterMapCollector(
        private val collector: FlowCollector<FilterNode>,
        private val viewModel: TrackListViewModel
    ) : FlowCollector<TrackScope> {
        override suspend fun emit(value: TrackScope) {
            // Every incoming scope must be a CapturedScope; any other value throws
            // ClassCastException and ends collection.
            val scope = value as TrackScope.CapturedScope
            val node = viewModel.buildFilterNode(scope)
            collector.emit(node)
        }
    }
}

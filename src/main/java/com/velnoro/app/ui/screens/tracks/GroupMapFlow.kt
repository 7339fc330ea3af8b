/*
 * Narrows a flow of ScopeViewState to just the header of each state. Null headers pass through, so
 * downstream can see when a state has none.
 */
package com.velnoro.app.ui.screens.tracks

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GroupMapFlow(
    private val source: Flow<ScopeViewState>
) : Flow<SourceItem2?> {
    override suspend fun collect(collector: FlowCollector<SourceItem2?>) {
        source.collect(GroupMapCollector(collector))
    }

    private class GroupMapCollector(
        private val collector: FlowCollector<SourceItem2?>
    ) : FlowCollector<ScopeViewState> {
        override suspend fun emit(value: ScopeViewState) {
            val header = value.header
            // Nothing filters repeats here, so an unchanged header is emitted again for each new
            // state.
            collector.emit(header)
        }
    }
}

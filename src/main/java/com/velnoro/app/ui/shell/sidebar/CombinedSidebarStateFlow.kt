/*
 * Merges an array of flows into ShellSidebarInput through the coroutines library's internal
 * combineInternal, which is why the visibility checks are suppressed. Each collect gets its own
 * array factory and StateCombiner. StateCombiner reads values by position, so the flows must be
 * ordered to match its slots 0 to 10.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.velnoro.app.ui.shell.sidebar

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

internal class CombinedSidebarStateFlow(
    private val flows: Array<Flow<*>>,
) : Flow<ShellSidebarInput> {
    override suspend fun collect(collector: FlowCollector<ShellSidebarInput>) {
        val valueArrayFactory = FlowValueArrayFactory(flows)
        val combiner = StateCombiner()
        collector.combineInternal(
            flows,
            valueArrayFactory::createValueArray,
            combiner::combineStates,
        )
    }
}

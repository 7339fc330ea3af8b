package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.filtering.FilterNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] that emits the active-context flag for each [FilterNode] emitted by [upstream].
 */
internal class FilterResultFlow(
    private val upstream: Flow<FilterNode>,
) : Flow<Boolean> {
    /**
     * Each collect call starts its own upstream collection with a fresh collector, so this flow is
     * cold and keeps no state between collections.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FilterResultCollector(collector))
    }
}

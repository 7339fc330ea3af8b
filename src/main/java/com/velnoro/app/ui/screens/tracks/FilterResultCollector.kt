package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.filtering.FilterContexts
import com.velnoro.p3.domain.filtering.FilterNode
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects active [FilterNode] emissions and forwards the active-context flag to [collector].
 */
internal class FilterResultCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<FilterNode> {
    override suspend fun emit(value: FilterNode) {
        // One flag is emitted per upstream node, in upstream order, with no deduplication: equal
        // consecutive nodes produce equal consecutive flags.
        val canForceShow = FilterContexts.canWinForceShow(value)
        collector.emit(canForceShow)
    }
}

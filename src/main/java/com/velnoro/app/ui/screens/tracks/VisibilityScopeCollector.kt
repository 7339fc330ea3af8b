/*
 * Maps each emitted filter node to a visibility scope through its filter context, emitting one
 * scope per node.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.filtering.FilterContexts
import com.velnoro.p3.domain.filtering.FilterNode
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects filter nodes and emits the corresponding [TrackVisibilityScope] to [collector].
 */
internal class VisibilityScopeCollector(
    private val collector: FlowCollector<TrackVisibilityScope>,
) : FlowCollector<FilterNode> {
    override suspend fun emit(value: FilterNode) {
        // The context is resolved anew for every node; nothing is kept between emissions.
        collector.emit(FilterContexts.contextFor(value).visibilityScope())
    }
}

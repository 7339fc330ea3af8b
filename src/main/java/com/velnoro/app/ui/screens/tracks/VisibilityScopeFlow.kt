package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.filtering.FilterNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] that maps each [FilterNode] emission to the derived [TrackVisibilityScope].
 */
internal class VisibilityScopeFlow(
    private val upstream: Flow<FilterNode>,
) : Flow<TrackVisibilityScope> {
    /**
     * Cold like the other wrappers: every collector starts its own upstream collection, which runs
     * inside this suspending collect and ends with it.
     */
    override suspend fun collect(collector: FlowCollector<TrackVisibilityScope>) {
        upstream.collect(VisibilityScopeCollector(collector))
    }
}

/*
 * Turns a flow of filter nodes into a flow of Booleans, emitting one FilterContexts.matches result
 * per upstream node, in order.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.filtering.FilterContexts
import com.velnoro.p3.domain.filtering.FilterNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MatchFlow(
    private val upstream: Flow<FilterNode>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(MatchCollector(collector))
    }

    internal class MatchCollector<T>(
        private val collector: FlowCollector<Boolean>,
    ) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            // The cast holds because collect binds T to FilterNode; using this collector on
            // another element type would throw.
            collector.emit(FilterContexts.matches(value as FilterNode))
        }
    }
}

/*
 * Merges six upstream flows into one stream of resolved filters. Whenever any source emits, the
 * latest value of every source goes to viewModel.resolveFilter, and its result is passed to the
 * collector.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.SavedFilter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

internal class CombinedFilterFlow(
  private val flows: Array<Flow<Any?>>,
  private val viewModel: GraphViewModel
) : Flow<FilterNode?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<FilterNode?>) {
        // The array order is positional. Indexes 0 to 5 must be the saved filter, tags, source,
        // tag key, playlist tag and pending filter, or the casts fail at runtime.
        combineTransform<Any?, FilterNode?>(*flows) { args ->
            emit(
                viewModel.resolveFilter(
                    savedFilter = args[0] as SavedFilter?,
                    tags = args[1] as List<Tag>,
                    source = args[2] as String?,
                    tagKey = args[3] as String?,
                    activePlaylistTag = args[4] as Tag?,
                    pending = args[5] as FilterNode?,
                )
            )
        }.collect(collector)
    }
}

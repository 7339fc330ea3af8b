/*
 * Handles each filter and pending flag. An empty filter counts as null, and a changed filter
 * raises loading. Then either a new graph load starts or, while playing, the filter goes to the
 * live updates.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.filtering.FilterNode
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class FilterStateCollector(
  private val viewModel: GraphViewModel
) : FlowCollector<Pair<FilterNode, Boolean?>> {
    override suspend fun emit(value: Pair<FilterNode, Boolean?>) {
        val (filter, hasPending) = value
        val safeFilter = filter.nullIfEmpty()
        // Loading is raised only when the normalised filter differs, so equal repeats leave it
        // alone.
        if (viewModel.currentFilter != safeFilter) {
            viewModel.isLoading.value = true
            viewModel.currentFilter = safeFilter
        }

        if (!viewModel.isPlaying()) {
            // The previous load is cancelled before one starts for this filter.
            viewModel.loadJob?.cancel()
            viewModel.loadJob = viewModel.loadScope.launch {
                viewModel.loadGraph(filter)
            }
        } else {
            viewModel.updates.updateFilter(safeFilter)
            // Only an explicit false clears loading here; a null flag leaves it as is.
            if (hasPending == false) {
                viewModel.isLoading.value = false
            }
        }
    }
}

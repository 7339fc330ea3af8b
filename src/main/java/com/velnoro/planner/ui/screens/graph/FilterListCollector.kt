/*
 * Publishes each emitted list of saved filters to viewModel.availableFilters, replacing the
 * previous list.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.filtering.SavedFilter
import kotlinx.coroutines.flow.FlowCollector

internal class FilterListCollector(
  private val viewModel: GraphViewModel
) : FlowCollector<List<SavedFilter>> {
    override suspend fun emit(value: List<SavedFilter>) {
        viewModel.availableFilters.value = value
    }
}

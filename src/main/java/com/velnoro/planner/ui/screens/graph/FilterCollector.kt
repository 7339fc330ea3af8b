/*
 * Stores each resolved filter, including null, in viewModel.filterFlow, replacing the previous
 * one.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.filtering.FilterNode
import kotlinx.coroutines.flow.FlowCollector

internal class FilterCollector(
  private val viewModel: GraphViewModel
) : FlowCollector<FilterNode?> {
    override suspend fun emit(value: FilterNode?) {
        viewModel.filterFlow.value = value
    }
}

/*
 * Writes each emitted tag list into viewModel.selectedTags, which SavedFilterCollector reads when
 * matching filters.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.core.Tag
import kotlinx.coroutines.flow.FlowCollector

internal class TagListCollector(
  private val viewModel: GraphViewModel
) : FlowCollector<List<Tag>> {
    override suspend fun emit(value: List<Tag>) {
        viewModel.selectedTags.value = value
    }
}

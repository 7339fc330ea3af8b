/*
 * Keeps the selected saved filter in step with the filter editor. Each emission builds a payload
 * from the editor rows and stops if the current selection already matches it. Otherwise it selects
 * the first matching saved filter, or clears the selection when nothing matches and nothing is
 * selected.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.ui.filterstate.FilterUiState
import com.velnoro.p3.ui.filterstate.buildAdvancedPayload
import com.velnoro.p3.ui.screens.tracks.presets.FilterRowFactory
import kotlinx.coroutines.flow.FlowCollector

internal class SavedFilterCollector(
  private val viewModel: GraphViewModel
) : FlowCollector<Pair<FilterUiState, List<SavedFilter>>> {
    override suspend fun emit(value: Pair<FilterUiState, List<SavedFilter>>) {
        val (state, allFilters) = value
        // Payloads are compared without their sort order
        val draftUiState = buildAdvancedPayload(
            simpleRows = state.filterRows,
            advancedRows = state.advancedFilterRows,
            groupOperator = state.advancedGroupOperator,
            advancedGroups = state.advancedFilterGroups,
        ).copy(sortOrder = null)
        val current = viewModel.filterSelection.currentSavedFilter()

        // With no selection this gives null, and the comparison with true turns that into false.
        val currentIsDraft = current?.let { selected ->
            if (selected.isAdvanced()) {
                state.filterRows.isEmpty() &&
                    state.advancedFilterRows.isEmpty() &&
                    state.advancedFilterGroups.isEmpty()
            } else {
                // A simple filter's rows pass through retainValidDraftFilters with the selected
                // tags, and its sort order is cleared, so both sides compare alike.
                FilterRowFactory.retainValidDraftFilters(
                    rows = selected.uiState(),
                    trackedTags = viewModel.selectedTags.value,
                ).copy(sortOrder = null) == draftUiState
            }
        } == true

        if (currentIsDraft) {
            return
        }

        // Uses the same matching rules; when several saved filters match, the first in list order
        // wins.
        val matchingFilter = allFilters.firstOrNull { saved ->
            if (saved.isAdvanced()) {
                state.filterRows.isEmpty() &&
                    state.advancedFilterRows.isEmpty() &&
                    state.advancedFilterGroups.isEmpty()
            } else {
                FilterRowFactory.retainValidDraftFilters(saved.uiState(), viewModel.selectedTags.value)
                    .copy(sortOrder = null) == draftUiState
            }
        }

        // A match is applied only when nothing is selected or it is the selected filter itself, so
        // a different selection is never replaced.
        if (matchingFilter != null && (current == null || current.id() == matchingFilter.id())) {
            viewModel.filterSelection.selectSavedFilter(matchingFilter)
            viewModel.filterSelection.selectFilterName(matchingFilter.name())
            viewModel.filterSelection.selectUiState(matchingFilter.uiState())
        } else if (matchingFilter == null && current == null) {
            viewModel.filterSelection.selectSavedFilter(null)
            viewModel.filterSelection.selectFilterName(null)
        }
    }
}

/*
 * Joins the filter editor's UI state with the saved-filter list into the pair that
 * SavedFilterCollector receives.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.ui.filterstate.FilterUiState

internal class FilterListPairLambda {
    suspend fun combine(
        stateUiState: FilterUiState,
        flowsArray: List<SavedFilter>
    ): Pair<FilterUiState, List<SavedFilter>> = Pair(stateUiState, flowsArray)
}

package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload
import com.velnoro.p3.domain.filtering.orEmpty
import com.velnoro.p3.ui.filterstate.FilterUiState
import com.velnoro.p3.ui.filterstate.buildAdvancedPayload

/** Matches the filter bar's state against the saved filters. */
object TrackListPredicate {
    /** Whether [saved] holds exactly the rows, advanced rows and groups that [state] shows. */
    fun isSameContent(saved: SavedFilter, state: FilterUiState): Boolean = saved.payload.orEmpty() == state.raw
}

/** The rows of this state as a saved filter's payload. */
val FilterUiState.raw: SavedUiFilterPayload
    get() = buildAdvancedPayload(filterRows, advancedFilterRows, advancedGroupOperator, advancedFilterGroups)

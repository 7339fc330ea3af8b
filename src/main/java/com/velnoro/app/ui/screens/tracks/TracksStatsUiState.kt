package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.sort.SortState

/**
 * The tracks screen's counts and the query they are over, as TracksScreenStateHolder gathers them: the live and the
 * settled query, the filter and sort, how many tracks and playlist entries are selected, whether the library holds
 * any tracks (null while unknown), the search's phase and whether a filter is active or edited.
 */
data class TracksStatsUiState(
    val searchQuery: String = "",
    val debouncedQuery: String = "",
    val combinedFilter: FilterNode? = null,
    val sortState: SortState = SortState(),
    val selectedTrackCount: Int = 0,
    val selectedOccurrenceCount: Int = 0,
    val hasAnyTracksInDb: Boolean? = null,
    val searchPhaseState: SearchPhaseState = SearchPhaseState(),
    val hasActiveFilters: Boolean = false,
    val isFilterDirty: Boolean = false,
)

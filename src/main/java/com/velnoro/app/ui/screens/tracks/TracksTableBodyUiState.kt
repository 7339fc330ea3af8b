/*
 * Gathers what the tracks table body shows: search text, filter, sort, selection counts, filter
 * flags and search phase.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.sort.SortState

/**
 * Selection appears only as counts, and hasAnyTracksInDb starts as null rather than false.
 */
data class TracksTableBodyUiState(
    val searchQuery: String = "",
    val debouncedQuery: String = "",
    val combinedFilter: FilterNode? = null,
    val sortState: SortState = SortState(),
    val selectedTrackCount: Int = 0,
    val selectedPlaylistOccurrenceCount: Int = 0,
    val hasAnyTracksInDb: Boolean? = null,
    val searchPhaseState: SearchPhaseState = SearchPhaseState(),
    val hasActiveFilters: Boolean = false,
    val isFilterDirty: Boolean = false,
)

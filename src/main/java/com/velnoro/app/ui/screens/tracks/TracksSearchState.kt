package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.filtering.FilterNode

/** Search query, filter and search phase state of the tracks screen. */
data class TracksSearchState(
    val searchQuery: String = "",
    val debouncedQuery: String = "",
    val combinedFilter: FilterNode? = null,
    val queryStats: String = "",
    val searchPhaseState: SearchPhaseState = SearchPhaseState(),
)

package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.filtering.FilterPhase

/**
 * Progress of a phased search.
 *
 * @property isSearching true while a search is running
 * @property completedPhases set of phases that have finished executing
 * @property totalResults number of results found
 */
data class SearchPhaseState(
    val isSearching: Boolean = false,
    val completedPhases: Set<FilterPhase> = emptySet(),
    val totalResults: Int = 0,
)

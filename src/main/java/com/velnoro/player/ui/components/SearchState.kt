package com.velnoro.player.ui.components

import com.velnoro.tangle.platform.SearchMatch

/**
 * Search state: [Idle], [Searching], a [Success] result list, or [NotFound].
 */
sealed interface SearchState {
    data object Idle : SearchState
    /**
     * Searching carries no partial results; partial lists arrive as Success with complete set to
     * false.
     */
    data object Searching : SearchState
    /**
     * [matches] is the result list; [isComplete] tells whether the list is final.
     */
    data class Success(val matches: List<SearchMatch>, val isComplete: Boolean) : SearchState
    /**
     * NotFound is separate from a Success with an empty list, so "no results" can be shown apart
     * from a result list.
     */
    data object NotFound : SearchState
}

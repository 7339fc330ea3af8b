/*
 * Models the preview search's phases as a closed set: two states without results and two carrying
 * results with saved identifiers.
 */
package com.velnoro.p3.ui.screens.preview

import com.velnoro.p3.platform.search.SearchResult

sealed interface SearchState {
    data object Empty : SearchState
    data object Idle : SearchState
    data class Searching(val results: List<SearchResult>, val savedIds: Set<String>) : SearchState
    /**
     * Unlike Searching, savedIds and isLoading have defaults here, so a Results can be built from
     * results alone.
     */
    data class Results(
        val results: List<SearchResult>,
        val savedIds: Set<String> = emptySet(),
        val isLoading: Boolean = false,
    ) : SearchState
}

package com.velnoro.p3.ui.shell.search

import com.velnoro.p3.domain.core.Track2

/** Default number of local-library tracks fetched per query. */
internal const val LOCAL_SECTION_FETCH_LIMIT = 5

/**
 * Local-library section state: fetched [tracks] for the current [query], total matching [total],
 * and whether more tracks are being loaded.
 */
internal data class SearchEverywhereLibraryMatches(
    val query: String,
    val tracks: List<Track2>,
    val total: Int = tracks.size,
    val loadingMore: Boolean = false,
) {
    /**
     * Shared blank state: empty query, no tracks, total 0.
     */
    companion object {
        /**
         * Blank query marks "no search", so any real query never matches it for reuse.
         */
        val EMPTY = SearchEverywhereLibraryMatches("", emptyList())
    }
}

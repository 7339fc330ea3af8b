package com.velnoro.app.ui.shell.compact.library

import androidx.compose.runtime.Immutable
import com.velnoro.p3.ui.shell.compact.search.SearchLibraryRowUiModel

/** Search-body host model. */
@Immutable
data class CompactLibrarySearchUiModel(
    val query: String = "",
    val filter: CompactLibrarySearchFilter = CompactLibrarySearchFilter.All,
    /** Matching list rows. */
    val lists: List<CompactLibraryRowUiModel> = emptyList(),
    /** Total list matches; defaults to the size of [lists]. */
    val listsTotal: Int = lists.size,
    val tracks: List<SearchLibraryRowUiModel> = emptyList(),
    val tracksTotal: Int = tracks.size,
    val tracksLoading: Boolean = false,
    /**
     * Source rows matching the query. Empty when nothing matches.
     */
    val sources: List<CompactLibraryRowUiModel> = emptyList(),
) {
    /**
     * Whitespace-only queries count as no query, matching filterLibraryRows.
     */
    val hasQuery: Boolean get() = query.isNotBlank()

    /**
     * Empty only once a non-blank query has finished loading tracks; totals, not list sizes,
     * decide, so a capped list still counts.
     */
    fun isEmpty(): Boolean = hasQuery &&
        !tracksLoading &&
        listsTotal == 0 &&
        tracksTotal == 0 &&
        sources.isEmpty()
}

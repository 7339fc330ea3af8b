package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.sort.SortState

/**
 * Groups the tag, sort and optional filter that together identify one playlist view; data class
 * equality compares all three.
 */
internal data class PlaylistQuery(
    val tag: Tag,
    val sort: SortState,
    val filterNode: FilterNode?,
) {
    /** The filter to read the list with: no filter keeps every entry. */
    val filter: FilterNode get() = filterNode ?: AndFilter(emptyList())
}

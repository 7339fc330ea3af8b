package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.sort.SortState

/**
 * Groups the tag, sort and optional filter that together identify one playlist view; data class
 * equality compares all three.
 */
private data class PlaylistQuery(
    val tag: Tag,
    val sort: SortState,
    val filterNode: FilterNode?,
)

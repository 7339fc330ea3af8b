/*
 * Packs a tag, sort state and filter into a playlist query, and yields null when there is no tag.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.sort.SortState

internal class ListItemBuilder {
    suspend fun buildItem(tag: Tag?, sort: SortState, filter: FilterNode): PlaylistQuery? {
        return tag?.let { PlaylistQuery(it, sort, filter) }
    }
}

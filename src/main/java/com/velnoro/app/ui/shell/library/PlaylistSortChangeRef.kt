/*
 * Function object that passes each sort state to the playlist view model's setSort.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.sort.SortState
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistViewViewModel

private class PlaylistSortChangeRef(private val receiver: PlaylistViewViewModel) : (SortState) -> Unit {
    override fun invoke(p1: SortState) = receiver.setSort(p1)
}

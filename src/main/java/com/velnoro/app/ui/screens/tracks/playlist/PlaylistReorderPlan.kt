package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Track
import com.velnoro.playlist.ui.dnd.DragState

/**
 * beforeRow is the row that follows the moved block in repository order, or null when the block
 * ends the list; anchorTrack the row that comes before it, or null when the block starts the list.
 */
internal data class PlaylistReorderPlan(
    val movedItemsInVisibleOrder: List<DragState.PlaylistItem>,
    val movedItemsInRepositoryOrder: List<DragState.PlaylistItem>,
    val beforeRow: Track?,
    val desiredVisibleRows: List<Track>,
    val anchorTrack: Track?,
)

/*
 * Tracks the keys of items dragged within one playlist and, after the playlist reloads, matches
 * each dragged item to its new track to rebuild the selection. Build it with the pre-drag
 * selection and the dragged items, then call reconcileWithPlaylist with each fresh track list. The
 * selection and isReorderApplied values reflect the most recent call.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.TagTrackMapper
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.playlist.ui.dnd.DragState

internal class PlaylistReorderState(
    private val playlistTag: Tag,
    selectionBeforeReorder: Set<PlaylistItemKey>,
    private val selectedDraggedItems: List<DragState.PlaylistItem>
) {
    /**
     * Keys start from the dragged items' pre-drag positions, and index i always matches
     * selectedDraggedItems[i]. An item that is not found keeps its previous key.
     */
    private val workingItems = selectedDraggedItems.map { item ->
        PlaylistItemKey(
            playlistTag.source.source,
            playlistTag.id,
            item.trackId,
            item.position
        )
    }.toMutableList()
    private val originalItems = workingItems.toList()
    /**
     * These are the selected keys outside the drag, and they carry through every reconciliation
     * unchanged.
     */
    private val baseSelection = selectionBeforeReorder - originalItems.toSet()

    var selection: Set<PlaylistItemKey> = selectionBeforeReorder
        private set
    var isReorderApplied: Boolean = false
        private set

    fun reconcileWithPlaylist(sourceTracks: List<Track>): Set<PlaylistItemKey>? {
        val currentTracksByTrackId = sourceTracks.groupBy { it.key.id }
            .mapValues { (_, tracks) -> tracks.toMutableList() }
        var allSelectedItemsFound = true

        selectedDraggedItems.forEachIndexed { index, draggedItem ->
            val candidates = currentTracksByTrackId[draggedItem.trackId] ?: run {
                allSelectedItemsFound = false
                return@forEachIndexed
            }

            // Matching tries three rules in order: the same source track id at the expected
            // position, then the same playlist item id, then any candidate with the same source
            // track id.
            val matchedTrack = candidates.firstOrNull {
                it.entry.trackIdAtSource == draggedItem.trackIdAtSource &&
                    it.entry.position == workingItems[index].position
            }
                ?: draggedItem.playlistItemIdAtSource?.let { playlistItemId ->
                    candidates.firstOrNull { it.entry.playlistItemIdAtSource == playlistItemId }
                }
                ?: candidates.firstOrNull { it.entry.trackIdAtSource == draggedItem.trackIdAtSource }

            if (matchedTrack == null) {
                allSelectedItemsFound = false
                return@forEachIndexed
            }

            // Removing the match stops two dragged copies of one track from claiming the same
            // entry, so two copies of track 7 resolve to distinct positions.
            candidates.remove(matchedTrack)
            workingItems[index] = TagTrackMapper.toPlaylistItemKey(matchedTrack, playlistTag)
        }

        // This is true only when every dragged item was found and at least one key differs from
        // the original, for example a position that moved from 3 to 5.
        isReorderApplied = allSelectedItemsFound && workingItems != originalItems
        val updatedSelection = baseSelection + workingItems
        // Null means the selection is unchanged, so callers can skip an update.
        if (updatedSelection == selection) return null
        selection = updatedSelection
        return updatedSelection
    }
}

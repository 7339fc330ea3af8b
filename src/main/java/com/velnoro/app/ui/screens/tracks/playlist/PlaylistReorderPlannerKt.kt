/*
 * Turns a drop of dragged playlist items onto an anchor row into a reorder plan, or into null when
 * nothing would change. Rows are identified by track id, source id and position, so repeated
 * occurrences of one track stay distinct. The moved rows are taken out of the visible list and put
 * back at the insertion slot. For a descending sort the result is reversed into repository order,
 * and the rows on each side of the moved block are read from it.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.sort.SortDirection
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry.Placement

/**
 * Position separates two occurrences of the same track.
 */
private data class PlaylistReorderKey(
    val trackId: Long,
    val trackIdAtSource: String,
    val position: Int,
)

// Computes the new visible order after dropping the dragged items before or after the anchor row,
// or null when the drop would not change anything.
internal fun planReorder(
    draggedItems: List<DragState.PlaylistItem>,
    anchorTrack: Track,
    placement: Placement,
    currentVisibleRows: List<Track>,
    direction: SortDirection,
    includesArtworkRows: Boolean,
): PlaylistReorderPlan? {
    /**
     * Going through the visible rows keeps the moved items in visible order. Dragged items with no
     * visible row are dropped.
     */
    val movedItems = currentVisibleRows
        .mapNotNull { row -> draggedItems.firstOrNull { it.matchesTrack(row) } }
    if (movedItems.isEmpty()) return null
    val movedKeys = movedItems.mapTo(HashSet()) { it.toKey() }

    val visibleWithoutMoved = currentVisibleRows.filter { it.toKey() !in movedKeys }
    val anchorKey = anchorTrack.toKey()
    val anchorVisibleIndex = currentVisibleRows.indexOfFirst { it.toKey() == anchorKey }
    if (anchorVisibleIndex < 0) return null
    val placementOffset = if (placement == Placement.After) 1 else 0
    /**
     * If the anchor itself is moved, the slot is the number of kept rows before it. For A B C D
     * with B and C dragged After C, take(3) holds one kept row, so the slot is 1 and the order is
     * unchanged.
     */
    val insertionVisibleIndex = if (anchorKey in movedKeys) {
        currentVisibleRows
            .take(anchorVisibleIndex + placementOffset)
            .count { it.toKey() !in movedKeys }
    } else {
        // For A B C D with A dragged After C, C is at index 1 in B C D, so the slot is 2 and the
        // order becomes B C A D.
        val anchorWithoutMovedIndex = visibleWithoutMoved.indexOfFirst { it.toKey() == anchorKey }
        if (anchorWithoutMovedIndex < 0) return null
        anchorWithoutMovedIndex + placementOffset
    }

    val desiredKeys = mutableListOf<Track>()
    desiredKeys.addAll(visibleWithoutMoved)
    val draggedTracks = movedItems.mapNotNull { moved ->
        currentVisibleRows.firstOrNull { visible -> moved.matchesTrack(visible) }
    }
    desiredKeys.addAll(insertionVisibleIndex, draggedTracks)
    /**
     * asReversed gives a reversed view of desiredKeys, not a copy.
     */
    val desiredRepositoryRows = if (direction == SortDirection.DESCENDING) {
        desiredKeys.asReversed()
    } else {
        desiredKeys
    }

    if (desiredKeys.map { it.toKey() } == currentVisibleRows.map { it.toKey() }) {
        return null
    }

    /**
     * The moved rows are inserted as one contiguous run, so the range from the first to the last
     * moved row holds only moved rows. The rows just outside this range become the neighbours.
     */
    val firstMovedIndex = desiredRepositoryRows.indexOfFirst { it.toKey() in movedKeys }
    if (firstMovedIndex < 0) return null
    val lastMovedIndex = desiredRepositoryRows.indexOfLast { it.toKey() in movedKeys }
    return PlaylistReorderPlan(
        movedItemsInVisibleOrder = movedItems,
        movedItemsInRepositoryOrder = desiredRepositoryRows
            .subList(firstMovedIndex, lastMovedIndex + 1)
            .mapNotNull { desiredRow -> draggedItems.firstOrNull { it.matchesTrack(desiredRow) } },
        beforeRow = desiredRepositoryRows.getOrNull(lastMovedIndex + 1),
        anchorTrack = desiredRepositoryRows.getOrNull(firstMovedIndex - 1),
        desiredVisibleRows = desiredKeys,
    )
}

/**
 * All three fields must match, and trackId is converted to Long first.
 */
private fun DragState.PlaylistItem.matchesTrack(track: Track): Boolean =
    trackId.toLong() == track.id &&
        trackIdAtSource == track.occurrence.trackIdAtSource &&
        position == track.occurrence.position

private fun Track.toKey(): PlaylistReorderKey = PlaylistReorderKey(
    trackId = id,
    trackIdAtSource = occurrence.trackIdAtSource,
    position = occurrence.position,
)

private fun DragState.PlaylistItem.toKey(): PlaylistReorderKey = PlaylistReorderKey(
    trackId = trackId.toLong(),
    trackIdAtSource = trackIdAtSource,
    position = position,
)

/*
 * Builds a scroll anchor from the items visible before a reorder, and later locates that anchor's
 * key in the loaded page of tracks to get its absolute index. createAnchor captures the anchor,
 * and resolveAnchorWindow maps it back once tracks reload.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagTrackMapper
import com.velnoro.p3.domain.core.Track

internal object PlaylistScrollAnchorFactory {
    fun createAnchor(
        observedVisibleItems: List<VisiblePlaylistAnchorCandidate>,
        selection: Set<PlaylistItemKey>,
        retainedVisibleCandidate: VisiblePlaylistAnchorCandidate?,
        reorderVersion: Int,
        capturedItemCount: Int,
        capturedTotalItemsCount: Int,
    ): PlaylistScrollAnchor? {
        // Selected items are skipped because they are the ones moving. If none qualify,
        // retainedVisibleCandidate is used, and if that is also missing the result is null.
        val visibleAnchor = observedVisibleItems.firstOrNull { it.key !in selection }
            ?: retainedVisibleCandidate
            ?: return null
        return PlaylistScrollAnchor(
            key = visibleAnchor.key,
            viewportOffset = visibleAnchor.viewportOffset,
            reorderVersion = reorderVersion,
            capturedItemCount = capturedItemCount,
            capturedTotalItemsCount = capturedTotalItemsCount,
        )
    }

    fun resolveAnchorWindow(
        playlistTag: Tag,
        loadedTracks: List<Track>,
        loadedRangeStart: Int,
        anchor: PlaylistScrollAnchor,
    ): ResolvedPlaylistAnchor? {
        val loadedIndex = loadedTracks.indexOfFirst {
            TagTrackMapper.toPlaylistItemKey(it, playlistTag) == anchor.key
        }
        // The result is null when the anchored item is outside the loaded window. For example,
        // loadedRangeStart 40 with a match at loaded index 3 gives resolvedIndex 43.
        if (loadedIndex < 0) return null
        return ResolvedPlaylistAnchor(
            loadedIndex = loadedIndex,
            resolvedIndex = loadedRangeStart + loadedIndex,
        )
    }
}

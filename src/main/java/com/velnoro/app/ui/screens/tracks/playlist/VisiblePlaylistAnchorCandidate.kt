package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.PlaylistItemKey

/**
 * A visible playlist row that may serve as anchor: its absolute index,
 * its offset in the viewport and its row key.
 */
internal data class VisiblePlaylistAnchorCandidate(
    val absoluteIndex: Int,
    val viewportOffset: Int,
    val key: PlaylistItemKey,
)

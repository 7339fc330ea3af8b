/*
 * Records the item held in view across a reorder, along with the list sizes at capture.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.PlaylistItemKey

internal data class PlaylistScrollAnchor(
    val key: PlaylistItemKey,
    val viewportOffset: Int,
    val reorderVersion: Int,
    val capturedItemCount: Int,
    val capturedTotalItemsCount: Int,
)

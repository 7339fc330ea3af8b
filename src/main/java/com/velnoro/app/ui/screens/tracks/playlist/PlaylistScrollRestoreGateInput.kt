/*
 * Holds the values that PlaylistScrollRestoreGate.decide reads when judging whether a scroll
 * restore may proceed.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import androidx.paging.LoadState

internal data class PlaylistScrollRestoreGateInput(
    val anchor: PlaylistScrollAnchor?,
    val refreshState: LoadState,
    val isDragging: Boolean,
    val isScrollInProgress: Boolean,
    val lastObservedRefreshLoadingVersion: Int?,
)

/*
 * Bundles one playlist scroll-restore check's inputs (anchor, last refresh version, settled
 * snapshot, gesture flags, paging refresh state) into one value.
 */
package com.velnoro.app.ui.shell.library

import androidx.paging.LoadState
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistScrollAnchor
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistScrollRestoreSettledSnapshot

/**
 * Data class equality means two ticks match only when every field, LoadState included, is equal.
 */
private data class PlaylistScrollRestoreTick(
    val anchor: PlaylistScrollAnchor?,
    val lastObservedRefreshVersion: Int?,
    val snapshot: PlaylistScrollRestoreSettledSnapshot,
    val isDragging: Boolean,
    val isScrollInProgress: Boolean,
    val refreshState: LoadState,
)

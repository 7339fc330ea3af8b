package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.TrackChange

/**
 * The review's row decisions and actions, supplied by the caller.
 *
 *  - [canUndoList] — whether a list-level undo is offered.
 *  - [onUndoList] — the list-level undo.
 */
internal class SyncReviewActions(
    val actionsFor: (PlaylistChange, TrackChange) -> SyncReviewRowActions,
    val onUndo: (PlaylistChange, TrackChange) -> Unit,
    val onKeep: (PlaylistChange, TrackChange) -> Unit,
    val onStopIgnoring: (PlaylistChange, TrackChange) -> Unit,
    val onIgnore: (PlaylistChange, TrackChange) -> Unit = { _, _ -> },
    val canUndoList: (PlaylistChange) -> Boolean = { _ -> false },
    val onUndoList: (PlaylistChange) -> Unit = { _ -> },
)

package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.sync.merge.MergeRules
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.PlaylistChangeStatus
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
) {
    /**
     * The change review's actions (ChangeReviewDialog): an undo is previewed, a kept or ignored
     * change restored, a list undone as a whole; [isIgnored] tells a settled row.
     */
    constructor(
        isIgnored: (TrackChange) -> Boolean,
        previewUndo: (PlaylistChange, TrackChange) -> Unit,
        requestUndo: (PlaylistChange, TrackChange) -> Unit,
        openTrack: (PlaylistChange, TrackChange) -> Unit,
        restore: (PlaylistChange, TrackChange) -> Unit,
        ignore: (PlaylistChange, TrackChange) -> Unit,
        requestRemoteUndo: (PlaylistChange) -> Unit,
    ) : this(
        actionsFor = { _, track ->
            val open = MergeRules.needsReview(track)
            SyncReviewRowActions(canUndo = open, undone = track.undone, canIgnore = open, ignored = isIgnored(track) && !track.undone, showsMenu = open, showsChipAtRest = false)
        },
        onUndo = previewUndo,
        onKeep = restore,
        onStopIgnoring = restore,
        onIgnore = ignore,
        canUndoList = { it.status in setOf(PlaylistChangeStatus.Created, PlaylistChangeStatus.Added, PlaylistChangeStatus.Removed) },
        onUndoList = requestRemoteUndo,
    )
}

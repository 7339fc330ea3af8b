/*
 * Turns a merge-layer TrackChange into a review row model with three cells: the tangle side, the
 * platform side and the merged result.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.sync.merge.TrackChange
import com.velnoro.p3.domain.sync.merge.TrackChangeType

fun TrackChange.toRowModel(): SyncReviewTrackRowModel =
    SyncReviewTrackRowModel(
        trackIdAtSource = trackIdAtSource,
        tangleCell = toCell(tangleOperation, tangleExists),
        platformCell = toCell(platformOperation, platformExists),
        resultCell = toCell(resultOperation, true),
    )

private fun TrackChange.toCell(operation: TrackChangeType, exists: Boolean): SyncReviewCell =
    if (exists || operation == TrackChangeType.ADDED || operation == TrackChangeType.REMOVED) {
        SyncReviewCell.Present(
            trackIdAtSource = trackIdAtSource,
            title = title,
            artist = artist,
            albumArt = albumArt?.let(ImageItem::RemoteUrlItem),
            operation = operation.toOperation(),
            exists = true,
        )
    } else {
        SyncReviewCell.Absent(trackIdAtSource = trackIdAtSource)
    }

fun TrackChangeType.toOperation(): SyncReviewOperation? =
    when (this) {
        TrackChangeType.ADDED -> SyncReviewOperation.Added
        TrackChangeType.REMOVED -> SyncReviewOperation.Removed
        TrackChangeType.MOVED -> SyncReviewOperation.Moved
        // UNCHANGED maps to null, so its cell carries no operation.
        TrackChangeType.UNCHANGED -> null
    }

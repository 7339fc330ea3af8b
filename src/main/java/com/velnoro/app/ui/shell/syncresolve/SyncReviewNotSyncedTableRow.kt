package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.TrackChange
import com.velnoro.p3.domain.sync.review.HoldReason

/** One divergent track hold + its owning playlist. */
internal data class SyncReviewNotSyncedTableRow(
    val preview: PlaylistChange,
    val track: TrackChange,
    val reason: HoldReason,
    /** First row of a consecutive same-[reason] run. */
    val firstOfReasonRun: Boolean = true,
) {
    /** Stable key for the divergences grid, built from the playlist and the track. */
    val identityKey: String get() = preview.localPlaylistId + "|" + track.trackKey
}

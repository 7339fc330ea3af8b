package com.velnoro.p3.domain.sync

import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.review.IgnoredSyncChange
import com.velnoro.p3.domain.sync.review.ReviewDecision

/** How a sync is started ([BackgroundSyncService.start]): with a [Mode], or with the user's review of the last one. */
sealed interface SyncSnapshotView {
    sealed interface Mode : SyncSnapshotView {
        /** The sync writes what it finds and ends. */
        data object Sync : Mode

        /** The sync writes what it finds, then waits for the user to review what changed (SyncState.CancelledState). */
        data object Review : Mode
    }

    /**
     * What the user decided in a sync's review: the changes to undo, the differences to ignore from
     * now on and the ignores (by id) to drop. Starting a sync with it applies them and ends the review.
     */
    data class Decisions(
        val playlists: List<PlaylistChange> = emptyList(),
        val undoneChanges: Set<ReviewDecision> = emptySet(),
        val newlyIgnored: List<IgnoredSyncChange> = emptyList(),
        val stopIgnoringIds: Set<String> = emptySet(),
    ) : Mode
}

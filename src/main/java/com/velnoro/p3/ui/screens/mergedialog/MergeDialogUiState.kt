/*
 * Holds one immutable snapshot of the merge dialog's state: loading and error flags, the merge
 * report and per-playlist changes, the active track filter, which playlists are expanded, conflict
 * and confirm flags, and the review decisions and ignore lists gathered so far.
 */
package com.velnoro.p3.ui.screens.mergedialog

import com.velnoro.p3.domain.sync.merge.MergeReport
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.TrackViewFilter
import com.velnoro.p3.domain.sync.review.IgnoredSyncChange
import com.velnoro.p3.domain.sync.review.ReviewDecision
import com.velnoro.app.ui.shell.syncresolve.SyncReviewUndoConfirmation

/**
 * With every default in place, the state reads as loading with confirmation off, no report, no
 * playlists and no pending undo confirmation.
 */
data class MergeDialogUiState(
    val isLoading: Boolean = true,
    val summary: MergeReport? = null,
    val playlists: List<PlaylistChange> = emptyList(),
    val selectedFilter: TrackViewFilter = TrackViewFilter.All,
    val expandedPlaylistIds: Set<String> = emptySet(),
    val unresolvedConflicts: Int = 0,
    val canConfirm: Boolean = false,
    val isConfirming: Boolean = false,
    val sourceDisplayName: String = "",
    val mergeDialogEnabled: Boolean = true,
    val error: String? = null,
    val trackMatching: SyncReviewTrackMatching? = null,
    val missingListCount: Int? = null,
    val undoneChanges: Set<ReviewDecision> = emptySet(),
    val newlyIgnored: List<IgnoredSyncChange> = emptyList(),
    val stopIgnoringIds: Set<String> = emptySet(),
    val undoConfirmation: SyncReviewUndoConfirmation? = null,
)

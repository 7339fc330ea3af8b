/*
 * Undo step for a playlist removal: confirm() asks PlaylistViewModel to restore the removed
 * entries and returns its result. Only on success does it reset the track list's pagination and
 * dismiss the message stored under key, so a failed restore leaves the message showing.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.undo.UndoableAction
import com.velnoro.app.ui.screens.tracks.TrackListViewModel

class RemoveTracksAction(
    override val key: String,
    count: Int,
    private val viewModel: PlaylistViewModel,
    private val removed: RemovedPlaylistEntries,
    private val trackListViewModel: TrackListViewModel,
    private val feedbackSink: FeedbackSink
) : UndoableAction {
    private val actionLabel: String =
        if (count == 1) "Remove track from playlist" else "Remove tracks from playlist"

    override suspend fun confirm(): Boolean {
        val success = viewModel.restoreRemovedEntries(removed)
        if (success) {
            trackListViewModel.resetPagination()
            feedbackSink.dismiss(key)
        }
        return success
    }
}

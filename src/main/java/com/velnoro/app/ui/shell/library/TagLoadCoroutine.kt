/*
 * Suspending block that adds the given track ids to a tag through the tag view model. The feedback
 * sink and snackbar host are passed along so the tag view model can report the result. The track
 * list view model is passed as the playlist refresh target.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.snackbar.SnackbarHost
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import kotlinx.coroutines.CoroutineScope

internal class TagLoadCoroutine(
    private val tagViewModel: LibraryTagViewModel,
    private val tag: Tag,
    private val trackIds: List<Long>,
    private val feedbackSink: FeedbackSink,
    private val snackbarHost: SnackbarHost,
    private val trackListViewModel: TrackListViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(receiver: CoroutineScope) {
        tagViewModel.addTracksWithFeedback(
            tag = tag,
            trackIds = trackIds,
            feedbackSink = feedbackSink,
            snackbarHost = snackbarHost,
            playlistRefresh = trackListViewModel,
        )
    }
}

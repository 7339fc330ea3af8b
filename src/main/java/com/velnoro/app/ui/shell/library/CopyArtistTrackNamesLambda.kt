/*
 * Copies a label for the selected tracks and reports how many were copied. The label comes from
 * the tracks navigator, built from the selected ids and the first entry of the shared tracks
 * state. The copy finishes before the success message is sent.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.MutableState
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.app.ui.screens.tracks.TracksSelectionUiState
import com.velnoro.p3.ui.support.ClipboardCopier
import kotlinx.coroutines.CoroutineScope

internal class CopyArtistTrackNamesLambda(
    private val copier: ClipboardCopier,
    private val deps: TracksScreenDependencies,
    private val selection: TracksSelectionUiState,
    private val feedbackSink: FeedbackSink,
    private val tracks: MutableState<List<Track2>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With an empty tracks list, nothing is copied and no message is sent.
        val track = tracks.value.firstOrNull() ?: return
        val text = deps.tracksNavigator.buildSelectedLabel(selection.selectedTrackIds, track)
        copier.copyWithRetry(text)
        // The count in the message is the size of tracks, read when the message is built after the
        // copy has returned; three tracks give "for 3 tracks".
        feedbackSink.send(
            FeedbackMessage(
                category = "copy_artist_track",
                message = "Copied artist and track names for ${tracks.value.size} tracks",
                sticky = false,
                autoDismiss = true,
                intent = FeedbackIntent.Success,
                icon = FeedbackIcon.Copy,
            ),
        )
    }
}

/*
 * Copies one track's label to the clipboard and then reports it: invoking builds the label through
 * the tracks navigator, copies it with the clipboard copier, and then sends a non-sticky,
 * auto-dismissing success message with the copy icon to the feedback sink.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.p3.ui.support.ClipboardCopier
import kotlinx.coroutines.CoroutineScope

internal class CopyArtistTrackNameLambda(
    private val copier: ClipboardCopier,
    private val deps: TracksScreenDependencies,
    private val track: Track2,
    private val feedbackSink: FeedbackSink,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The id set passed holds only this track's id, so the label covers a single track.
        val text = deps.tracksNavigator.buildSelectedLabel(setOf(track.id), track)
        // The feedback below is sent only after this call returns; if it throws, the exception
        // leaves invoke and no message goes out.
        copier.copyWithRetry(text)
        feedbackSink.send(
            FeedbackMessage(
                category = "copy_artist_track",
                message = "Copied artist and track name",
                sticky = false,
                autoDismiss = true,
                intent = FeedbackIntent.Success,
                icon = FeedbackIcon.Copy,
            ),
        )
    }
}

package com.velnoro.app.ui.shell.player

import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.p3.ui.support.ClipboardCopier
import kotlinx.coroutines.CoroutineScope

/** Copy this track's copy text and confirm with a "Copied artist and track name" message. */
internal fun copyTrackAction(
    clipboard: ClipboardCopier,
    deps: TracksScreenDependencies,
    track: Track,
): suspend CoroutineScope.() -> Unit = {
    clipboard.copyWithRetry(deps.tracksNavigator.buildSelectedLabel(setOf(track.id), track.track))
    deps.feedbackSender.send(
        FeedbackMessage(
            id = "copy_artist_track",
            text = "Copied artist and track name",
            sticky = false,
            autoDismiss = true,
            intent = FeedbackIntent.Success,
            icon = FeedbackIcon.Copy,
        ),
    )
}

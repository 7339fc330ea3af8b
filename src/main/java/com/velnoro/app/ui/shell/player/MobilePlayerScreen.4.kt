package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.progressSemantics
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.components.TangleProgressBar
import com.velnoro.p3.ui.designsystem.components.TangleProgressBarSize
import kotlinx.coroutines.delay

fun formatTime(millis: Long): String {
    // Negative input gives "00:00". Minutes are not wrapped into hours: 3,725,000 ms gives 3725 s,
    // shown as "62:05".
    val totalSeconds = (millis / 1000).coerceAtLeast(0)
    // padStart sets a minimum of two digits, so 100 minutes prints as "100".
    val minutes = (totalSeconds / 60).toString().padStart(2, '0')
    val seconds = (totalSeconds % 60).toString().padStart(2, '0')
    return "$minutes:$seconds"
}

private val CoverArtSize = 320.dp

private val ControlSpacing = 32.dp

/** Seek bar inside a 32dp-tall touch area; while enabled, presses and drags report the touched fraction. */
@Composable
private fun MobilePlayerSeekBar(
    progress: Float,
    enabled: Boolean,
    onSeek: (Float) -> Unit,
    onSeekFinished: () -> Unit,
) {
    androidx.compose.foundation.layout.Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(ControlSpacing)
                .progressSemantics(progress)
                .testTag("ui-shell:shell:mobile-player:seek")
                .pointerInput(enabled) {
                    if (enabled) {
                        awaitEachGesture {
                            // Follow the first pointer until it lifts, then signal the end of the seek.
                            val down = awaitFirstDown()
                            // The fraction is clamped to 0..1 because a touch can land on the edge
                            // and a drag can leave the bar.
                            onSeek((down.position.x / size.width).coerceIn(0f, 1f))
                            while (true) {
                                // A missing entry for the first pointer ends the gesture the same
                                // way a release does, so onSeekFinished still runs.
                                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                if (!change.pressed) break
                                onSeek((change.position.x / size.width).coerceIn(0f, 1f))
                                // Consuming each move keeps an enclosing scroll or drag handler
                                // from also taking the gesture.
                                change.consume()
                            }
                            onSeekFinished()
                        }
                    }
                },
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        TangleProgressBar(
            modifier = Modifier.fillMaxWidth(),
            progress = progress,
            size = TangleProgressBarSize.Medium,
            showAura = true,
            horizontalPadding = 0.dp,
        )
    }
}

/**
 * Interpolates between periodic position reports so the progress advances each frame while playing.
 * Restarts when the position, the content key, the report time or the play state changes.
 */
@Composable
private fun rememberRunningProgressMillis(
    positionMillis: Long,
    contentKey: Long,
    positionReportedAtMillis: Long,
    isPlaying: Boolean,
): Long {
    // The clock is created once with the first position; later positions reach it only through
    // onSample.
    val clock = remember { PlaybackClock(positionMillis) }
    val running = remember { mutableLongStateOf(positionMillis) }
    // Any change to these keys cancels the running loop and starts a new one from a fresh sample,
    // so an old loop never writes over a newer position.
    LaunchedEffect(positionMillis, contentKey, positionReportedAtMillis, isPlaying) {
        clock.onSample(reportedPositionMillis = positionMillis, anchorTimeMillis = positionReportedAtMillis)
        running.longValue = clock.position
        // When paused, the shown position is the sampled one and no frame loop runs, so the
        // progress stays still.
        if (!isPlaying) return@LaunchedEffect
        while (true) {
            // withFrameMillis suspends until the next frame, so the clock advances only while
            // frames are drawn and is stamped with the frame time.
            withFrameMillis { frameTimeMillis ->
                clock.onTick(frameTimeMillis)
                running.longValue = clock.position
            }
            // Pausing 100 ms between frames limits recomposition to about ten updates a second
            // instead of one per frame.
            delay(100)
        }
    }
    return running.longValue
}

@Preview(showBackground = true, backgroundColor = 0xFF12121A)
@Composable
private fun MobilePlayerIdlePreview() {
    SboofingTheme {
        MobilePlayerScreen(
            state =
                MobilePlayerUiState(
                    playback =
                        PlaybackLayerSnapshot(
                            activeRouting = PlaybackRouting.DefaultPhoneSpeaker,
                            defaultSpeakerLabel = "Phone speaker",
                            isPlaying = false,
                        ),
                ),
            onClose = {},
            onSeek = {},
            onPlayPause = {},
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF12121A)
@Composable
private fun MobilePlayerPreview() {
    SboofingTheme {
        MobilePlayerScreen(
            state =
                MobilePlayerUiState(
                    playback =
                        PlaybackLayerSnapshot(
                            activeRouting = PlaybackRouting.DefaultPhoneSpeaker,
                            defaultSpeakerLabel = "Phone speaker",
                            isPlaying = true,
                            isTapeReveal = true,
                            content =
                                PlaybackContent(
                                    contentId = "demo",
                                    title = "Kawayan",
                                    artistName = "Ben&Ben",
                                    albumTitle = "Kawayan",
                                    artworkKey = "kawayan",
                                    durationMillis = 240_000,
                                    positionMillis = 72_000,
                                    positionReportedAtMillis = 0L,
                                ),
                        ),
                ),
            onClose = {},
            onSeek = {},
            onPlayPause = {},
        )
    }
}

/*
 * Connects track playback to the duplicates screen. rememberResolveDuplicatesPlayback reduces the
 * playback snapshot to a playing track id and a play or pause toggle. Callers can pass the result
 * down through LocalResolveDuplicatesPlayback, which is null unless something provides it.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.app.ui.screens.tracks.TracksDependencies
import com.velnoro.playback.ui.screens.tracks.table.rememberTrackPlaybackButtonSnapshot

@Immutable
data class ResolveDuplicatesPlayback(
    private val playingTrackId: Long?,
    val onTogglePlay: (Long) -> Unit,
) {
    /**
     * With no track playing, playingTrackId is null and this returns false for every id.
     */
    fun isPlaying(trackId: Long): Boolean = playingTrackId == trackId
}

val LocalResolveDuplicatesPlayback: ProvidableCompositionLocal<ResolveDuplicatesPlayback?> =
    staticCompositionLocalOf { null }

fun resolveDuplicatesPlayTestTag(trackId: Long): String = "resolve-duplicates-play:$trackId"

@Composable
fun rememberResolveDuplicatesPlayback(dependencies: TracksDependencies): ResolveDuplicatesPlayback {
    val playbackState = rememberTrackPlaybackButtonSnapshot(dependencies.playback)
    // Only a track that is actually playing counts as the playing one.
    val playingTrackId = playbackState.currentTrackId?.let { if (playbackState.isPlaying) it else null }
    // The toggle reads this updated state rather than the captured value, so a click acts on the
    // newest playing id.
    val latestPlayingTrackId by rememberUpdatedState(playingTrackId)
    val controller = dependencies.playbackController
    // Keying on the id builds a new instance whenever the playing track changes, so readers of
    // isPlaying recompose.
    return remember(playingTrackId, controller) {
        ResolveDuplicatesPlayback(playingTrackId) { trackId ->
            if (latestPlayingTrackId == null || latestPlayingTrackId != trackId) {
                controller.play(trackId)
            } else {
                controller.pause()
            }
        }
    }
}

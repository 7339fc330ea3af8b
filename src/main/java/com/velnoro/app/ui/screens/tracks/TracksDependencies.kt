package com.velnoro.app.ui.screens.tracks

import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.domain.core.TagRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The tracks' playback as a screen that plays tracks by their ids reads it (Resolve duplicates
 * plays each track of a pair): the player, whose state tells the playing track, and
 * [playbackController], which plays a track of the library or pauses the one playing.
 */
class TracksDependencies(val playback: PlayerViewModel, tracks: TagRepository, scope: CoroutineScope) {
    val playbackController = PlaybackController(playback, tracks, scope)

    class PlaybackController(
        private val player: PlayerViewModel,
        private val tracks: TagRepository,
        private val scope: CoroutineScope,
    ) {
        fun play(trackId: Long) {
            scope.launch { tracks.getTrackById(trackId)?.let { player.playTrack(it) } }
        }

        /** Pauses the track playing (its callers pause only while one plays). */
        fun pause() = player.togglePlayPause()
    }
}

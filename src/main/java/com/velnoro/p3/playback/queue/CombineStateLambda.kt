/*
 * Gathers five pieces of player state into one PlayerObservation by passing them straight to
 * observe. queueState may be null, while the other four are always required.
 */
package com.velnoro.p3.playback.queue

import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.domain.playback.PlaybackSnapshot
import com.velnoro.mobilestreaming.playback.remote.MobileStreamingUiState
import com.velnoro.player.ui.components.EmbeddedPlaybackState

internal object CombineStateLambda {

    /**
     * This is a suspend function, but it does no waiting of its own, so callers get whatever
     * observe builds from these arguments.
     */
    suspend fun combine(
        playbackState: PlayerViewModel.PlaybackState,
        playbackSnapshot: PlaybackSnapshot,
        embeddedState: EmbeddedPlaybackState,
        remoteState: MobileStreamingUiState,
        queueState: PlayerViewModel.PendingPlayback?,
    ): PlayerObservation =
        observe(playbackState, playbackSnapshot, embeddedState, remoteState, queueState)
}

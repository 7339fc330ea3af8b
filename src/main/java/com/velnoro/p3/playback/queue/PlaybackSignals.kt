/*
 * Reduces raw player state to a PlayerObservation with observe, then signalFor compares it with
 * the track the queue controller expects in its current phase to yield a QueueSignal.
 */
package com.velnoro.p3.playback.queue

import com.velnoro.app.PlayerViewModel.PendingPlayback
import com.velnoro.app.PlayerViewModel.PlaybackState
import com.velnoro.app.PlayerViewModel.PlaybackState.AppleMusicPlaying
import com.velnoro.app.PlayerViewModel.PlaybackState.IdleState
import com.velnoro.app.PlayerViewModel.PlaybackState.PlayingFile
import com.velnoro.app.PlayerViewModel.PlaybackState.PlayingInNewWindow
import com.velnoro.app.PlayerViewModel.PlaybackState.PlayingSoundcloud
import com.velnoro.app.PlayerViewModel.PlaybackState.PlayingSpotify
import com.velnoro.app.PlayerViewModel.PlaybackState.PlayingTidal
import com.velnoro.app.PlayerViewModel.PlaybackState.PlayingYoutube
import com.velnoro.app.PlayerViewModel.PlaybackState.WebPlayback
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.playback.PlaybackSnapshot
import com.velnoro.mobilestreaming.playback.remote.MobileStreamingUiState
import com.velnoro.player.ui.components.EmbeddedPlaybackState

/** Maps the controller phase and the current player observation to a queue signal. */
fun signalFor(
  phase: PlaybackQueueController.Phase,
  trackId: Long,
  observation: PlayerObservation,
  advanceOnSample: Boolean
): QueueSignal = when (phase) {
  // While idle, a different track or no track ends the queue.
  PlaybackQueueController.Phase.Idle -> if (observation.trackId != trackId) QueueSignal.End else QueueSignal.None
  PlaybackQueueController.Phase.Loading -> QueueSignal.None
  // A pending load of another track ends the queue, while the expected track that is still pending
  // stays None.
  PlaybackQueueController.Phase.Starting -> when {
    observation.trackId == trackId && !observation.isPending -> QueueSignal.Started
    observation.trackId != trackId && observation.isPending -> QueueSignal.End
    // Reached only with nothing playing or pending, so the queue moves on.
    observation.trackId == null -> QueueSignal.Advance
    else -> QueueSignal.None
  }
  PlaybackQueueController.Phase.Playing -> when {
    // Identity checks come first, so the ended or sample flags of another track end the queue
    // instead of advancing it.
    observation.trackId == null -> QueueSignal.End
    observation.trackId != trackId -> QueueSignal.End
    observation.hasEnded -> QueueSignal.Advance
    // With advanceOnSample, a sample of the expected track is skipped like a finished one.
    advanceOnSample && observation.isSample -> QueueSignal.Advance
    else -> QueueSignal.None
  }
}

/** Reduces the player state to a queue observation. A pending load is reported as pending only. */
fun observe(
  playbackState: PlaybackState,
  snapshot: PlaybackSnapshot,
  state: EmbeddedPlaybackState,
  remote: MobileStreamingUiState?,
  pending: PendingPlayback?
): PlayerObservation = when (pending) {
  // A pending load overrides the playback state and carries no ended or sample flags.
  null -> when (playbackState) {
    IdleState -> PlayerObservation(null)
    is PlayingFile -> PlayerObservation(
      snapshot.currentTrack?.id ?: playbackState.track?.id,
      hasEnded = snapshot.hasEnded,
      isSample = snapshot.isSample
    )
    is PlayingYoutube -> playbackState.track.observeTrack(state, remote)
    is PlayingSoundcloud -> playbackState.track.observeTrack(state, remote)
    is PlayingSpotify -> playbackState.track.observeTrack(state, remote)
    is PlayingTidal -> playbackState.track.observeTrack(state, null)
    is AppleMusicPlaying -> playbackState.track.observeTrack(state, null)
    is WebPlayback -> PlayerObservation(playbackState.track.id)
    is PlayingInNewWindow -> PlayerObservation(playbackState.track.id)
  }
  else -> PlayerObservation(pending.track.id, isPending = true)
}

/**
 * Sample detection needs an active remote session, and branches passing null for remote never
 * report one.
 */
private fun Track2.observeTrack(
  state: EmbeddedPlaybackState,
  remote: MobileStreamingUiState?
) = PlayerObservation(
  this.id,
  hasEnded = state == EmbeddedPlaybackState.Ended,
  isSample = remote?.active == true &&
    (remote.isPreview || isSampleLength(remote.durationMs, this.metadata.duration))
)

/**
 * For example, 30,000 ms for a 200 s track counts as a sample, but 0 ms or a 45 s track does not.
 */
fun isSampleLength(durationMs: Long, trackSeconds: Int?) =
  trackSeconds != null && durationMs in 1..35_000 && trackSeconds >= 60

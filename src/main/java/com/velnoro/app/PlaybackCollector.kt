/*
 * Turns each PlaybackSnapshot into view-model state. For a failure snapshot that has a track, the
 * first such failure retries through playTrack(track, true), guarded by fallbackUsed. Later
 * failures report feedback and clear the stored failure details. A non-failure snapshot with a
 * track publishes a PlayingFile state and clears a matching pending request. A snapshot without a
 * track moves the state to idle unless another source still owns it. Because the collector reads
 * and writes shared view-model fields, each snapshot's result depends on what earlier snapshots
 * left behind.
 */
package com.velnoro.app

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.playback.PlaybackSnapshot
import com.velnoro.p3.domain.playback.core.PlayerLoadFailureClassification
import com.velnoro.player.ui.components.PlayerUiState

import kotlinx.coroutines.flow.FlowCollector

class PlaybackCollector(private val viewModel: PlayerViewModel) : FlowCollector<PlaybackSnapshot> {

    /**
     * Forwards to collectState, so this object can be handed straight to a Flow's collect.
     */
    override suspend fun emit(value: PlaybackSnapshot) {
        collectState(value)
    }

    suspend fun collectState(snapshot: PlaybackSnapshot) {
        val outcome = snapshot.failurePath
        val currentTrack = snapshot.track
        // The failed id is recorded only when the failing track is the one being streamed. A null
        // streamingTrackId records nothing.
        if (outcome != null && currentTrack != null) {
            val vmId = currentTrack.id
            val streamingId = viewModel.streamingTrackId
            if (streamingId != null && vmId == streamingId) {
                viewModel.setFailedTrackId(vmId)
            }
        }
        if (outcome != null) {
            val currentTrack = snapshot.track
            // fallbackUsed is set before the retry, so the next failure falls through to the
            // reporting branch instead of retrying again. Nothing here resets it.
            if (!viewModel.fallbackUsed && currentTrack != null) {
                viewModel.fallbackUsed = true
                // The snapshot's classification wins, and the stored one fills in only when it is
                // null. For example, a snapshot with no classification and a stored FILE_MISSING
                // keeps FILE_MISSING.
                val effectiveCls2 = snapshot.failureClassification ?: viewModel.lastLoadFailure
                viewModel.lastLoadFailure = effectiveCls2
                viewModel.setLastFailurePath(outcome)
                val effectiveMsg = snapshot.failureMessage ?: viewModel.lastFailureMessage
                viewModel.lastFailureMessage = effectiveMsg
                // Folder-access feedback depends only on the snapshot's own classification, not on
                // the stored fallback value.
                if (snapshot.failureClassification == PlayerLoadFailureClassification.FOLDER_ACCESS_NEEDED) {
                    val feedback = viewModel.buildFolderAccessFeedbackFor(snapshot)
                    viewModel.feedbackReporter.report(feedback)
                }
                // Returning here skips the general failure report for this snapshot while the
                // retry runs.
                viewModel.playTrack(currentTrack, true)
                return
            }
            val effectiveCls2 = snapshot.failureClassification ?: viewModel.lastLoadFailure
            val effectiveMsg = snapshot.failureMessage ?: viewModel.lastFailureMessage
            // The copy lets the feedback builder see the merged classification and message without
            // changing the incoming snapshot.
            val effectiveSnapshot = snapshot.copy(
                failureClassification = effectiveCls2,
                failureMessage = effectiveMsg
            )
            val feedback = viewModel.buildFailureFeedbackFor(effectiveSnapshot)
            viewModel.feedbackReporter.report(feedback)
            // The failure details are cleared after reporting, so a later failure does not inherit
            // them.
            viewModel.lastLoadFailure = null
            viewModel.lastFailureMessage = null
            val track = snapshot.track
            // snapshot.track may be null on this path.
            viewModel.setNowPlayingTrackFor(track)
        } else {
            val currentTrack = snapshot.track
            if (currentTrack != null) {
                viewModel.setEmbeddedVisible(false)
                val source = snapshot.trackSource
                val nowPlayingInfo = viewModel.buildNowPlayingInfoFor(currentTrack, source)
                val title = currentTrack.metadata.title
                val artist = nowPlayingInfo.artist
                val positionMs = snapshot.positionMs
                val durationMs = snapshot.durationMs
                val isPlaying = snapshot.isPlaying
                val audioContentId = nowPlayingInfo.cover
                // This is true only for a BANDCAMP source type, and a null source gives false. The
                // value is passed as isBandcamp.
                val isLossless = source?.source?.type == SourceType.BANDCAMP
                val uiState = PlayerUiState(
                    title = title,
                    artist = artist,
                    progressMillis = positionMs,
                    durationMillis = durationMs,
                    isPlaying = isPlaying,
                    isLoading = snapshot.isBuffering,
                    cover = audioContentId,
                    isBandcamp = isLossless,
                    isPreview = snapshot.isSample,
                )
                viewModel.mutablePlaybackState.value = PlayerViewModel.PlaybackState.PlayingFile(
                    playbackUiState = uiState,
                    track = currentTrack
                )
                // Drop the pending request once its track is the one now playing.
                while (true) {
                    val previous = viewModel.mutablePendingPlayback.value
                    // The identity check (===) means only the same track instance clears the
                    // request; an equal but separate object stays pending.
                    val next = if (previous?.track === currentTrack) null else previous
                    // compareAndSet fails if another writer changed the value after the read, and
                    // the loop then rereads and tries again.
                    if (viewModel.mutablePendingPlayback.compareAndSet(previous, next)) {
                        break
                    }
                }
            } else {
                // Fall back to idle unless another player or a stream still owns the state.
                while (true) {
                    val previousState = viewModel.mutablePlaybackState.value
                    val keepState = previousState is PlayerViewModel.PlaybackState.PlayingYoutube ||
                        previousState is PlayerViewModel.PlaybackState.PlayingSoundcloud ||
                        previousState is PlayerViewModel.PlaybackState.PlayingSpotify ||
                        previousState is PlayerViewModel.PlaybackState.PlayingTidal ||
                        previousState is PlayerViewModel.PlaybackState.AppleMusicPlaying ||
                        previousState is PlayerViewModel.PlaybackState.PlayingInNewWindow ||
                        viewModel.isStreamActive() ||
                        viewModel.isPlayingFileFor(previousState)
                    val nextState = if (keepState) previousState else PlayerViewModel.PlaybackState.IdleState
                    // The state is kept or replaced in one atomic step, repeating if it changed
                    // concurrently, and the method returns after the first successful write.
                    if (viewModel.mutablePlaybackState.compareAndSet(previousState, nextState)) {
                        return
                    }
                }
            }
        }
    }
}

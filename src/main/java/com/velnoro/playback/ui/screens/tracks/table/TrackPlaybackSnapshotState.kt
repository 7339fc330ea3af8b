/*
 * Turns PlayerViewModel playback state into the snapshots that the track table reads.
 * buildSnapshot maps a pending playback, or the current PlaybackState with the embedded player's
 * state and visibility, into a LibraryPlaybackSnapshot. combinePlaybackSnapshot feeds it from the
 * controller's PlaybackSnapshot, either read once through playbackSnapshot or on every change
 * through playbackSnapshotFlow. The composables seed collection with that one-off read, then
 * narrow the result to a button snapshot and a click handler. resolvePlayback tells a single
 * source cell whether its own source is loading, playing or idle.
 */
package com.velnoro.playback.ui.screens.tracks.table

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.PlayerViewModel.PendingPlayback
import com.velnoro.app.PlayerViewModel.PlaybackState
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.playback.PlaybackSnapshot
import com.velnoro.player.ui.components.EmbeddedPlaybackState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun rememberLibraryPlaybackSnapshot(viewModel: PlayerViewModel): LibraryPlaybackSnapshot {
    // Both are keyed on viewModel, so they are rebuilt only for a new view model, and the flow
    // starts from the synchronous read, so the first frame already shows current playback.
    val initialSnapshot = remember(viewModel) { viewModel.playbackSnapshot() }
    val snapshotFlow = remember(viewModel) { viewModel.playbackSnapshotFlow() }
    val snapshotState = snapshotFlow.collectAsState(initial = initialSnapshot)
    return snapshotState.value
}

@Composable
fun rememberTrackPlaybackButtonSnapshot(
    viewModel: PlayerViewModel
): TrackPlaybackButtonSnapshot {
    // Narrowing drops sources, open and loading flags, so the button side only sees the current
    // track id, playing and in-place toggling.
    return rememberLibraryPlaybackSnapshot(viewModel).toButtonSnapshot()
}

@Composable
fun rememberPanelTrackPlaybackHandler(
    viewModel: PlayerViewModel,
    playbackSnapshot: TrackPlaybackButtonSnapshot = rememberTrackPlaybackButtonSnapshot(viewModel)
): (Track2) -> Unit {
    // The lambda is rebuilt whenever the snapshot changes, so each click passes
    // dispatchPlaybackAction the clicked track's id and the latest snapshot, with a callback that
    // plays that track and one that toggles play/pause.
    return remember(viewModel, playbackSnapshot) {
        { track ->
            dispatchPlaybackAction(
                trackId = track.id(),
                snapshot = playbackSnapshot,
                onStartPlayback = { viewModel.playTrack(track) },
                onTogglePlayback = { viewModel.togglePlayPause() }
            )
        }
    }
}

/**
 * Precedence runs as follows: a pending playback wins over every playback state, and otherwise the
 * branch for playbackState decides.
 */
internal fun buildSnapshot(
    playbackState: PlaybackState,
    trackId: Long?,
    isPlaying: Boolean,
    track: Track2?,
    embeddedState: EmbeddedPlaybackState,
    fallbackPlayed: Boolean,
    pendingPlayback: PendingPlayback?,
    embeddedVisible: Boolean
): LibraryPlaybackSnapshot {
    // A pending playback is reported as open and loading but not playing, using only its explicit
    // source when one is set and otherwise all of the track's sources.
    pendingPlayback?.let { pending ->
        val sources = pending.source?.let { listOf(it) } ?: pending.track.sources
        return LibraryPlaybackSnapshot(
            trackId = pending.track.id(),
            playbackSources = sources,
            isPlaying = false,
            isPlaybackOpen = true,
            isLoading = true
        )
    }

    // Both Loading and Buffering count as loading for the embedded branches below.
    val isEmbeddedLoading = embeddedState == EmbeddedPlaybackState.Loading ||
        embeddedState == EmbeddedPlaybackState.Buffering

    return when (playbackState) {
        is PlaybackState.PlayingFile -> {
            // The track's id wins over trackId. When called through combinePlaybackSnapshot, both
            // come from the same track, so both are null together and the snapshot is then not
            // open.
            val effectiveTrackId = track?.id() ?: trackId
            val effectiveSources = track?.sources ?: emptyList()
            val isOpen = track != null || trackId != null
            LibraryPlaybackSnapshot(
                trackId = effectiveTrackId,
                playbackSources = effectiveSources,
                isPlaying = isPlaying,
                isPlaybackOpen = isOpen,
                isLocallyVerifiedPlaying = isPlaying,
                canToggleInPlace = true,
                isLoading = fallbackPlayed && !isPlaying
            )
        }

        is PlaybackState.PlayingYoutube -> {
            // Buffering counts as playing here, so a Buffering state reports isPlaying and
            // isLoading both true.
            val youtubeIsPlaying = isPlaybackActive(embeddedState, true)
            LibraryPlaybackSnapshot(
                trackId = playbackState.track.id(),
                playbackSources = playbackState.track.sources,
                isPlaying = youtubeIsPlaying,
                isPlaybackOpen = true,
                canToggleInPlace = true,
                isLoading = isEmbeddedLoading
            )
        }

        is PlaybackState.PlayingSoundcloud -> {
            val soundcloudIsPlaying = isPlaybackActive(embeddedState, true)
            LibraryPlaybackSnapshot(
                trackId = playbackState.track.id(),
                playbackSources = playbackState.track.sources,
                isPlaying = soundcloudIsPlaying,
                isPlaybackOpen = true,
                canToggleInPlace = embeddedVisible,
                hideArtworkPlayPauseWhilePlaying = !embeddedVisible,
                isLoading = isEmbeddedLoading
            )
        }

        is PlaybackState.PlayingSpotify -> {
            val spotifyIsPlaying = isPlaybackActive(embeddedState, true)
            LibraryPlaybackSnapshot(
                trackId = playbackState.track.id(),
                playbackSources = playbackState.track.sources,
                isPlaying = spotifyIsPlaying,
                isPlaybackOpen = true,
                canToggleInPlace = embeddedVisible,
                hideArtworkPlayPauseWhilePlaying = !embeddedVisible,
                isLoading = isEmbeddedLoading
            )
        }

        is PlaybackState.PlayingTidal -> {
            // Without the embedded player the track is treated as playing.
            val tidalIsPlaying = if (embeddedVisible) {
                isPlaybackActive(embeddedState, true)
            } else true
            // With the embedded player hidden, Tidal shows as playing and never as loading,
            // whatever embeddedState says.
            LibraryPlaybackSnapshot(
                trackId = playbackState.track.id(),
                playbackSources = playbackState.track.sources,
                isPlaying = tidalIsPlaying,
                isPlaybackOpen = true,
                canToggleInPlace = embeddedVisible,
                hideArtworkPlayPauseWhilePlaying = !embeddedVisible,
                isLoading = embeddedVisible && isEmbeddedLoading
            )
        }

        is PlaybackState.PlayingInNewWindow -> LibraryPlaybackSnapshot(
            trackId = playbackState.track.id(),
            playbackSources = playbackState.track.sources,
            isPlaying = true,
            isPlaybackOpen = true,
            canToggleInPlace = false
        )

        is PlaybackState.AppleMusicPlaying -> LibraryPlaybackSnapshot(
            trackId = playbackState.track.id(),
            playbackSources = playbackState.track.sources,
            isPlaying = isPlaybackActive(embeddedState, false),
            isPlaybackOpen = true,
            canToggleInPlace = false
        )

        is PlaybackState.WebPlayback -> LibraryPlaybackSnapshot(
            trackId = playbackState.track.id(),
            playbackSources = playbackState.track.sources,
            isPlaying = true,
            isPlaybackOpen = true,
            canToggleInPlace = false
        )

        // Idle has no track and cannot toggle, and leaves the other fields at their defaults.
        PlaybackState.IdleState -> LibraryPlaybackSnapshot(
            trackId = null,
            isPlaying = false,
            canToggleInPlace = false
        )
    }
}

internal fun LibraryPlaybackSnapshot.toButtonSnapshot() = TrackPlaybackButtonSnapshot(
    currentTrackId = trackId,
    isPlaying = isPlaying,
    canToggleInPlace = canToggleInPlace
)

/**
 * Returns Idle unless a source is given, playback is open, the track id matches (a null trackId
 * skips that check), and the snapshot plays exactly one source with the same source type and
 * idAtSource.
 */
internal fun LibraryPlaybackSnapshot.resolvePlayback(
    trackId: Long?,
    source: TrackSource?
): SourcePlayback {
    if (source == null || !isPlaybackOpen) return SourcePlayback.Idle
    if (trackId != null && this.trackId != trackId) return SourcePlayback.Idle
    // singleOrNull gives null for an empty list and for more than one source, so a pending track
    // with three sources and no explicit source matches no cell.
    val playbackSource = playbackSources.singleOrNull() ?: return SourcePlayback.Idle
    return if (playbackSource.source.type == source.source.type &&
        playbackSource.idAtSource == source.idAtSource
    ) {
        // Loading is checked before playing, so a buffering embedded track, which has both flags
        // set, shows as Loading.
        when {
            isLoading  -> SourcePlayback.Loading
            isPlaying  -> SourcePlayback.Playing
            else       -> SourcePlayback.Idle
        }
    } else {
        SourcePlayback.Idle
    }
}

private fun combinePlaybackSnapshot(
    playbackState: PlaybackState,
    snapshot: PlaybackSnapshot,
    embeddedState: EmbeddedPlaybackState,
    pendingPlayback: PendingPlayback?,
    embeddedVisible: Boolean
): LibraryPlaybackSnapshot {
    // The controller's track supplies both the track and its id, and its isBuffering becomes
    // fallbackPlayed, which only the file branch uses.
    val resolvedTrack = snapshot.track
    return buildSnapshot(
        playbackState = playbackState,
        trackId = resolvedTrack?.id(),
        isPlaying = snapshot.isPlaying,
        track = resolvedTrack,
        embeddedState = embeddedState,
        fallbackPlayed = snapshot.isBuffering,
        pendingPlayback = pendingPlayback,
        embeddedVisible = embeddedVisible
    )
}

/**
 * Reads the current value of the same five states that the flow combines, so the one-off read and
 * the flow's emissions agree.
 */
internal fun PlayerViewModel.playbackSnapshot(): LibraryPlaybackSnapshot = combinePlaybackSnapshot(
    playbackState = playbackState.value,
    snapshot = playbackController.playbackSnapshot.value,
    embeddedState = embeddedState.value,
    pendingPlayback = pendingPlayback.value,
    embeddedVisible = embeddedVisible.value
)

internal fun PlayerViewModel.playbackSnapshotFlow(): Flow<LibraryPlaybackSnapshot> {
    // combine emits once every source has emitted and again on any change, and
    // distinctUntilChanged drops results equal to the previous one, so collectors only update when
    // the snapshot actually differs.
    return combine(
        playbackState,
        playbackController.playbackSnapshot,
        embeddedState,
        pendingPlayback,
        embeddedVisible,
        transform = { playbackState, snapshot, embeddedState, pendingPlayback, embeddedVisible ->
            combinePlaybackSnapshot(
                playbackState = playbackState,
                snapshot = snapshot,
                embeddedState = embeddedState,
                pendingPlayback = pendingPlayback,
                embeddedVisible = embeddedVisible
            )
        }
    ).distinctUntilChanged()
}

/** The embedded player is playing, or (with [whileBuffering]) filling its buffer to play. */
private fun isPlaybackActive(state: EmbeddedPlaybackState, whileBuffering: Boolean): Boolean =
    state == EmbeddedPlaybackState.Playing || (whileBuffering && state == EmbeddedPlaybackState.Buffering)

/** The library's playback snapshot of [this] player, as the spacebar shortcut reads it. */
fun PlayerViewModel.playbackSnapshotOf(): LibraryPlaybackSnapshot = playbackSnapshot()

/** What the row buttons read of [viewModel]'s playback: the current track and whether it plays. */
fun playbackSnapshotOf(viewModel: PlayerViewModel): TrackPlaybackButtonSnapshot = viewModel.playbackSnapshot().toButtonSnapshot()

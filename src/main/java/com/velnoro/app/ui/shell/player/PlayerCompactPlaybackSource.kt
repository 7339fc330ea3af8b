/*
 * Adapts the player and track-list view models to the compact shell controller. Playback state,
 * remote streaming state and pending playback are merged into one flow, from which the mini-player
 * model, progress fraction and artwork are derived. Each derived flow is shared in the given scope
 * while subscribed and kept for five seconds after the last subscriber leaves. Sheet state is
 * built separately from the folder selection and a playback snapshot. Actions either toggle
 * playback or hand the single selected track to dispatchPlayback.
 */
package com.velnoro.app.ui.shell.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.playback.ui.screens.tracks.table.playbackSnapshotOf
import com.velnoro.playback.ui.screens.tracks.table.playbackSnapshotFlow
import com.velnoro.player.ui.shell.compact.CompactLongPredicate
import com.velnoro.player.ui.shell.compact.CompactPlaybackState
import com.velnoro.player.ui.shell.compact.CompactShellController
import com.velnoro.player.ui.shell.compact.MiniPlayerUiModel
import com.velnoro.player.ui.shell.compact.PlaybackAction
import com.velnoro.app.ui.shell.library.LibraryTrackArtwork
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Compact-shell controller backed by [PlayerViewModel].
 * Provides mini-player state, progress, track selection, seek and artwork.
 */
class PlayerCompactPlaybackSource(
    private val playbackController: PlayerViewModel,
    private val tracksViewModel: TrackListViewModel,
    private val scope: CoroutineScope,
    private val favoritesCallback: CompactLongPredicate?,
) : CompactShellController {

    /**
     * Play/pause from the shell is routed through this controller, which is given the remote
     * bridge plus the view model's toggle and seek callbacks.
     */
    private val controls = PlayerSeekController(
        remoteBridge = playbackController.remoteBridge,
        onTogglePlayPause = playbackController::onPlayPause,
        onSeekToMillis = playbackController::onSeek,
    )

    /**
     * Pairs the playback state used for the source label with the UI state. combine emits only
     * after all three sources have produced a value. A pending playback's state takes precedence
     * over fromPlaybackState, and the label is then computed for IdleState.
     */
    private val combinedFlow =
        combine(
            playbackController.playbackState,
            playbackController.remoteBridge.streamingState(),
            playbackController.pendingPlayback,
        ) { playback, streaming, trackPlaybackState ->
            val uiState =
                trackPlaybackState?.let(::fromPendingPlayback)
                    ?: fromPlaybackState(playback, streaming)
            // A pending track playback replaces the reported playback source.
            (if (trackPlaybackState != null) PlayerViewModel.PlaybackState.IdleState else playback) to uiState
        }

    /**
     * Holds null until the merged flow first emits. Equal models are not re-emitted, so collectors
     * recompose only on real changes.
     */
    override val uiState: StateFlow<MiniPlayerUiModel?> =
        combinedFlow
            .map { (playback, uiPlayerState) ->
                val sourceLabel = sourceLabel(playback)
                buildPlayingFrom(uiPlayerState, sourceLabel)
            }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Starts at 0f before any playback value arrives and emits only when the fraction actually
     * changes.
     */
    override val progress: StateFlow<Float> =
        combinedFlow
            .map { (_, uiPlayerState) -> progressFraction(uiPlayerState) }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.WhileSubscribed(5_000), 0f)

    /**
     * Recomputed whenever either the folder selection or the playback snapshot changes, and null
     * until both have emitted.
     */
    override val sheetState: StateFlow<CompactPlaybackState?> =
        combine(
            tracksViewModel.folderState,
            playbackController.playbackSnapshotFlow(),
        ) { selection, snapshot ->
            selectedRowState(selection.selectedTrackIds, snapshot)
        }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Emits only when the cover changes, so progress ticks do not redraw the artwork.
     */
    private val artworkFlow =
        combinedFlow.map { it.second.cover }.distinctUntilChanged()
            .stateIn(scope, SharingStarted.WhileSubscribed(5_000), null)

    override val content: @Composable (Modifier) -> Unit = { modifier ->
        val image = artworkFlow.collectAsState().value
        if (image != null) {
            // Nothing is drawn while the cover is null.
            LibraryTrackArtwork(image, modifier)
        }
    }

    override fun onAction(action: PlaybackAction) {
        when (action) {
            PlaybackAction.TogglePlayback -> controls.onPlayPause()
            PlaybackAction.ToggleSheetTrack -> updateTrackSelection()
        }
    }

    /**
     * Acts only when exactly one track is selected; an empty or multiple selection returns without
     * doing anything. Whether the track is active is read from a fresh snapshot at the time of the
     * action.
     */
    private fun updateTrackSelection() {
        val trackId = tracksViewModel.folderState.value.selectedTrackIds.singleOrNull() ?: return
        val isPlaying = playbackSnapshotOf(playbackController).currentTrackId == trackId
        dispatchPlayback(
            trackId = trackId,
            alreadyActive = isPlaying,
            onActive = controls::onPlayPause,
            tryPlay = { isTrackFavorite(it) },
            onFallback = { loadTrack(it) },
        )
    }

    /**
     * A missing callback counts as not a favorite.
     */
    private fun isTrackFavorite(trackId: Long): Boolean =
        favoritesCallback?.matches(trackId) == true

    /**
     * Loading runs in the shared scope, and a null result from loadTrackById plays nothing.
     */
    private fun loadTrack(trackId: Long) {
        scope.launch {
            val track = tracksViewModel.loadTrackById(trackId)
            track?.let { playbackController.playTrack(it) }
        }
    }
}

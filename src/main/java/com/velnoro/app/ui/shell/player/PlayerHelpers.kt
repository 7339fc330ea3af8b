/*
 * Stateless helpers that derive mini-player and compact playback models from player and library
 * state, plus one that routes a play request to caller-supplied callbacks. Each reads only its
 * arguments.
 */
package com.velnoro.app.ui.shell.player

import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.playback.ui.screens.tracks.table.LibraryPlaybackSnapshot
import com.velnoro.player.ui.shell.compact.CompactPlaybackState
import com.velnoro.player.ui.shell.compact.MiniPlayerUiModel

/**
 * Calls onActive for an already active track; otherwise it calls tryPlay, and calls onFallback
 * only when tryPlay returns false.
 */
internal fun dispatchPlayback(
    trackId: Long,
    alreadyActive: Boolean,
    onActive: () -> Unit,
    tryPlay: (Long) -> Boolean,
    onFallback: (Long) -> Unit,
) {
    when {
        alreadyActive -> onActive()
        // tryPlay runs only on this branch, so it is never called for an active track, and a true
        // result ends the call with no callback.
        !tryPlay(trackId) -> onFallback(trackId)
    }
}

/**
 * Returns null for a blank title, so no mini-player model exists without one.
 */
internal fun buildPlayingFrom(state: MobilePlayerUiState, sourceLabel: String?): MiniPlayerUiModel? =
    if (state.title.isBlank()) {
        null
    } else {
        // The subtitle joins the non-blank artist and source label with a middle dot; for example,
        // artist A and label null give A, and both blank give an empty string. The full player can
        // be opened only when controls are not in the embed.
        MiniPlayerUiModel(
            title = state.title,
            subtitle = listOfNotNull(state.artist.takeIf { it.isNotBlank() }, sourceLabel?.takeIf { it.isNotBlank() }).joinToString(" · "),
            isPlaying = state.isPlaying,
            isLoading = state.isLoading,
            openFullPlayerEnabled = !state.controlsInEmbed,
        )
    }

/**
 * A zero or negative duration yields 0 instead of dividing. For example, 30000 of 120000 ms gives
 * 0.25, and progress beyond the duration is clamped to 1.
 */
internal fun progressFraction(state: MobilePlayerUiState): Float =
    if (state.durationMillis <= 0) 0f else (state.progressMillis.toFloat() / state.durationMillis.toFloat()).coerceIn(0f, 1f)

/**
 * Local files get the local-file label unless flagged as Bandcamp, which gives null. Web,
 * new-window and idle states never have a label.
 */
internal fun sourceLabel(state: PlayerViewModel.PlaybackState): String? = when (state) {
    is PlayerViewModel.PlaybackState.PlayingFile -> SourceType.LOCAL_FILE.label.takeIf { !state.playbackUiState.isBandcamp }
    is PlayerViewModel.PlaybackState.PlayingYoutube -> SourceType.YOUTUBE.label
    is PlayerViewModel.PlaybackState.PlayingSoundcloud -> SourceType.SOUNDCLOUD.label
    is PlayerViewModel.PlaybackState.PlayingSpotify -> SourceType.SPOTIFY.label
    is PlayerViewModel.PlaybackState.PlayingTidal -> SourceType.TIDAL.label
    is PlayerViewModel.PlaybackState.AppleMusicPlaying -> SourceType.APPLE_MUSIC.label
    is PlayerViewModel.PlaybackState.WebPlayback,
    is PlayerViewModel.PlaybackState.PlayingInNewWindow,
    PlayerViewModel.PlaybackState.IdleState,
    -> null
}

/**
 * singleOrNull gives null for zero or several selected rows. The row is playing only if it is the
 * snapshot's track, playing and not loading, so playing and loading are never both true.
 */
internal fun selectedRowState(selected: Set<Long>, snapshot: LibraryPlaybackSnapshot): CompactPlaybackState? {
    val trackId = selected.singleOrNull() ?: return null
    val active = snapshot.trackId == trackId
    return CompactPlaybackState(
        active,
        active && snapshot.isPlaying && !snapshot.isLoading,
        isLoading = active && snapshot.isLoading,
    )
}

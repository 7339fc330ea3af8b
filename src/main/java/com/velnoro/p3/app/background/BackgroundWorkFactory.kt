/*
 * Converts app state into the small records a background surface shows, or into null when there is
 * nothing to show. Playback states and a pending playback become a BackgroundPlayback, while
 * per-source sync states, a Bandcamp download and a cloud-library debug status become a
 * BackgroundWork. Playback mapping branches on the PlaybackState subtype. Streamed tracks go
 * through Track2.toBackgroundPlayback, which combines the embedded player state with the remote
 * streaming state, and local files read their own UI state. The functions keep no state of their
 * own and read only their receiver and arguments.
 */
package com.velnoro.p3.app.background

import com.velnoro.app.PlayerViewModel.PendingPlayback
import com.velnoro.app.PlayerViewModel.PlaybackState
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.sync.collection.CollectionSyncDebugStatus
import com.velnoro.p3.domain.sync.collection.CollectionSyncState
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownload
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.mobilestreaming.playback.remote.MobileStreamingUiState
import com.velnoro.player.ui.components.EmbeddedPlaybackState
import com.velnoro.app.ui.shell.library.LibrarySyncPolicy
import kotlin.time.Duration.Companion.seconds

val timeout = 3.seconds

/**
 * YouTube counts as visible only while its video is shown. The new-window state and the four other
 * streaming states always count, and any other state, local files included, never does.
 */
fun PlaybackState.isPlaybackVisible(
    videoVisible: Boolean,
): Boolean = when (this) {
    is PlaybackState.PlayingYoutube -> videoVisible
    is PlaybackState.PlayingInNewWindow -> true
    is PlaybackState.PlayingSoundcloud,
    is PlaybackState.PlayingSpotify,
    is PlaybackState.PlayingTidal,
    is PlaybackState.AppleMusicPlaying,
        -> true
    else -> false
}

fun PlaybackState.toBackgroundPlayback(
    embeddedPlaybackState: EmbeddedPlaybackState,
    embeddedProviderActive: Boolean,
    mobileStreamingUiState: MobileStreamingUiState,
): BackgroundPlayback? {
    // Only the streaming states give a track here; a null sends control to the local-file branch
    // below.
    val track = when (this) {
        is PlaybackState.PlayingYoutube -> track
        is PlaybackState.PlayingSoundcloud -> track
        is PlaybackState.PlayingSpotify -> track
        is PlaybackState.PlayingTidal -> track
        is PlaybackState.AppleMusicPlaying -> track
        is PlaybackState.PlayingInNewWindow -> track
        else -> null
    }

    if (track != null) {
        // A streaming track yields no playback at all when no embedded provider is active,
        // whatever its play state.
        if (!embeddedProviderActive) return null
        // This is true for SoundCloud, Spotify and YouTube and follows signedIn for Tidal; it
        // decides whether isPlaying reads the embedded state strictly.
        val externalSessionAvailable = isRemoteAuthenticated(this)
        // Remote position and duration only count while the remote session plays the current track.
        val remoteState = if (isRemotePlaybackActive(this) &&
            mobileStreamingUiState.isActiveForCurrentTrack
        ) {
            mobileStreamingUiState
        } else {
            MobileStreamingUiState()
        }
        return track.toBackgroundPlayback(
            embeddedState = embeddedPlaybackState,
            playRequested = externalSessionAvailable,
            mobileStreamingUiState = remoteState,
        )
    }

    // Only PlayingFile gets past this cast; any other state without a track yields null.
    val playingFile = this as? PlaybackState.PlayingFile ?: return null
    val state = playingFile.playbackUiState
    // A file with a blank title but a known track is still shown, under the fallback title.
    val hasContent = state.title.isNotBlank() || playingFile.track != null
    if (!hasContent) return null
    return BackgroundPlayback(
        title = state.title.ifBlank { "Tangle" },
        subtitle = state.artist.ifBlank { null },
        artworkUrl = (state.cover as? ImageItem.RemoteUrlItem)?.url,
        isPlaying = state.playing,
        isLoading = state.loading,
        positionMs = state.progressMillis,
        durationMs = state.durationMillis,
    )
}

/**
 * Builds a loading entry for playback that has not started: isPlaying is false and position and
 * duration are 0. Artwork prefers the one for the chosen source and falls back to the track's
 * default when there is no source or no source-specific artwork.
 */
fun PendingPlayback.toBackgroundPlayback(): BackgroundPlayback {
    val info = track.info
    val title = info.title.ifBlank { "Tangle" }
    // An empty artist list joins to a blank string, which becomes a null subtitle.
    val subtitle = info.artists.joinToString(", ") { artist -> artist.name }.ifBlank { null }
    val artwork = source?.let { candidate ->
        track.artworkFor(candidate) ?: track.artwork
    } ?: track.artwork
    return BackgroundPlayback(
        title = title,
        subtitle = subtitle,
        artworkUrl = (artwork as? ImageItem.RemoteUrlItem)?.url,
        isPlaying = false,
        isLoading = true,
        positionMs = 0L,
        durationMs = 0L,
    )
}

private fun isRemotePlaybackActive(playbackState: PlaybackState): Boolean =
    when (playbackState) {
        is PlaybackState.PlayingSoundcloud,
        is PlaybackState.PlayingSpotify,
        is PlaybackState.PlayingYoutube,
            -> true
        is PlaybackState.PlayingTidal -> playbackState.signedIn
        else -> false
    }

private fun isRemoteAuthenticated(playbackState: PlaybackState): Boolean =
    when (playbackState) {
        is PlaybackState.PlayingSoundcloud,
        is PlaybackState.PlayingSpotify,
        is PlaybackState.PlayingYoutube,
            -> true
        is PlaybackState.PlayingTidal -> playbackState.signedIn
        else -> false
    }

private fun Track2.toBackgroundPlayback(
    embeddedState: EmbeddedPlaybackState,
    playRequested: Boolean,
    mobileStreamingUiState: MobileStreamingUiState,
): BackgroundPlayback {
    val info = info
    val isStopped = embeddedState == EmbeddedPlaybackState.Paused ||
        embeddedState == EmbeddedPlaybackState.Ended
    return BackgroundPlayback(
        title = info.title.ifBlank { "Tangle" },
        subtitle = info.artists.joinToString(", ") { artist -> artist.name }.ifBlank { null },
        artworkUrl = (artwork as? ImageItem.RemoteUrlItem)?.url,
        isPlaying = if (playRequested) {
            embeddedState == EmbeddedPlaybackState.Playing
        } else {
            !isStopped
        },
        isLoading = playRequested && (
            embeddedState == EmbeddedPlaybackState.Loading ||
                embeddedState == EmbeddedPlaybackState.Buffering
            ),
        positionMs = if (mobileStreamingUiState.isConnected) mobileStreamingUiState.positionMs else 0L,
        durationMs = if (mobileStreamingUiState.isConnected) mobileStreamingUiState.durationMs else 0L,
        canSeek = mobileStreamingUiState.isConnected && mobileStreamingUiState.canSeek,
    )
}

/**
 * CancelledState entries take priority and produce an attention entry. Otherwise Completed entries
 * produce a progress entry, and with neither the result is null. Sorting by display name keeps the
 * order of names in titles and details stable.
 */
fun Map<Source, SyncState>.toPlatformSyncWork(): BackgroundWork? {
    val reviewStates = values.filterIsInstance<SyncState.CancelledState>()
        .sortedBy { it.source.displayName }
    if (reviewStates.isNotEmpty()) {
        // singleOrNull gives a source only when exactly one state matched, which selects the
        // singular wording.
        val singleSource = reviewStates.singleOrNull()?.source
        return BackgroundWork(
            kind = BackgroundWorkKind.PlatformSync,
            title = singleSource?.let { "${it.displayName} sync needs your review" }
                ?: "Syncs need your review",
            detail = singleSource?.let { "Review the changes to finish syncing." }
                ?: "Review the changes from ${reviewStates.joinToString(", ") { it.source.displayName }} to finish syncing.",
            progress = null,
            requiresAttention = true,
        )
    }
    val completed = values.filterIsInstance<SyncState.Completed>()
        .sortedBy { it.source.displayName }
    if (completed.isEmpty()) return null

    // Each fraction is processed divided by estimatedTotal, clamped to 0..1; a missing or zero
    // total gives null.
    val progresses = completed.map { state ->
        val total = state.estimatedTotal
        if (total != null && total > 0) (state.processed.toFloat() / total.toFloat()).coerceIn(0f, 1f) else null
    }
    // One unknown fraction makes the whole progress null; otherwise it is the mean. Example: 50 of
    // 100 and 30 of 60 give 0.5 and 0.5, so 0.5, and adding a source without an estimate gives
    // null.
    val progress = if (progresses.any { it == null }) null else progresses.filterNotNull().average().toFloat()
    val singleSource = completed.singleOrNull()?.source

    return BackgroundWork(
        kind = BackgroundWorkKind.PlatformSync,
        title = singleSource?.let { "Syncing ${it.displayName}" } ?: "Syncing ${completed.size} sources",
        detail = if (singleSource != null) null
            else completed.joinToString(", ") { it.source.displayName },
        progress = progress,
    )
}

/**
 * A null download gives no work. percent is scaled to a fraction and clamped, so 45 becomes 0.45
 * and 150 becomes 1, and a null percent leaves progress null.
 */
fun BandcampDownload?.toBackgroundWork(): BackgroundWork? {
    val download = this ?: return null
    return BackgroundWork(
        kind = BackgroundWorkKind.Download,
        title = "Downloading from Bandcamp",
        detail = download.status,
        progress = download.percent?.let { (it / 100f).coerceIn(0f, 1f) },
    )
}

/**
 * Only a status the library sync policy reports as active produces work. A non-null fallbackDetail
 * overrides every computed detail. For an in-progress sync, an import failure wins, then artwork
 * saving, then generic saving. Progress comes only from an InProgress state and is null otherwise.
 */
fun CollectionSyncDebugStatus.toBackgroundWork(fallbackDetail: String?): BackgroundWork? {
    if (!LibrarySyncPolicy.isDebugSyncActive(this)) return null
    return BackgroundWork(
        kind = BackgroundWorkKind.Backup,
        title = "Cloud library",
        detail = fallbackDetail ?: when (syncState) {
            is CollectionSyncState.InProgress -> when {
                failure?.isImport == true -> "Importing library…"
                savingArtwork -> "Saving artwork…"
                else -> "Saving changes…"
            }
            else -> "Updating library…"
        },
        progress = (syncState as? CollectionSyncState.InProgress)?.progress,
    )
}

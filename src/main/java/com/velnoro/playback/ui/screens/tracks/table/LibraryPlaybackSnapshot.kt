/*
 * Carries playback state for the library table: a nullable current track id, its playback sources
 * (empty by default) and status flags, all but isPlaying defaulting to false.
 */
package com.velnoro.playback.ui.screens.tracks.table

import com.velnoro.p3.domain.core.TrackSource

data class LibraryPlaybackSnapshot(
    val trackId: Long?,
    val playbackSources: List<TrackSource> = emptyList(),
    val isPlaying: Boolean,
    val isPlaybackOpen: Boolean = false,
    val isLocallyVerifiedPlaying: Boolean = false,
    val canToggleInPlace: Boolean = false,
    val hideArtworkPlayPauseWhilePlaying: Boolean = false,
    val isLoading: Boolean = false,
)

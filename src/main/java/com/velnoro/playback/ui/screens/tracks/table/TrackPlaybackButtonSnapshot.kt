package com.velnoro.playback.ui.screens.tracks.table

/**
 * Playback state the artwork button uses to decide between starting and toggling playback.
 */
data class TrackPlaybackButtonSnapshot(
    val currentTrackId: Long?,
    val isPlaying: Boolean,
    val canToggleInPlace: Boolean,
)

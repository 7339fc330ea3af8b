/*
 * Immutable playback snapshot: title, optional subtitle and artwork, play and loading state,
 * position and duration; skips default off, seeking on.
 */
package com.velnoro.p3.app.background

data class BackgroundPlayback(
    val title: String,
    val subtitle: String?,
    val artworkUrl: String?,
    val isPlaying: Boolean,
    val isLoading: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val hasNext: Boolean = false,
    val hasPrevious: Boolean = false,
    val canSeek: Boolean = true,
)

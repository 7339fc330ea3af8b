package com.velnoro.p3.playback.playon

import com.velnoro.p3.domain.core.Track2

/** The local player's now-playing state. null = nothing in flight on this screen. */
data class LocalPlayback(
    val track: Track2,
    val isPlaying: Boolean,
    /** Offline file playback. */
    val isFile: Boolean,
    /** Playing and not waiting for data: a position can be sought. */
    val isReady: Boolean = true,
) {
    /**
     * Comma-joined artist names; an empty artist list gives an empty string.
     */
    val artist: String
        get() = track.metadata.artists.joinToString(", ") { it.name }
}

/*
 * An immutable snapshot of track text, playback flags, progress, duration, cover and error that
 * the player surfaces render.
 */
package com.velnoro.player.ui.components

import com.velnoro.p3.domain.core.ImageItem

/**
 * Player state rendered by the player surfaces.
 */
data class PlayerUiState(
    val title: String = "",
    val artist: String = "",
    val isPlaying: Boolean = false,
    val isLoading: Boolean = false,
    val progressMillis: Long = 0L,
    val durationMillis: Long = 0L,
    val cover: ImageItem? = null,
    val isBandcamp: Boolean = false,
    val isPreview: Boolean = false,
    val errorMessage: String? = null,
) {
    /**
     * Read-only aliases; each reads back the matching is-prefixed flag.
     */
    val playing: Boolean get() = isPlaying
    val loading: Boolean get() = isLoading
}

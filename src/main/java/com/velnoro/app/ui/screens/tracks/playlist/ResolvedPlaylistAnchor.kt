package com.velnoro.app.ui.screens.tracks.playlist

/**
 * An anchor row's index in the loaded list together with its resolved index.
 */
internal data class ResolvedPlaylistAnchor(
    val loadedIndex: Int,
    val resolvedIndex: Int,
)

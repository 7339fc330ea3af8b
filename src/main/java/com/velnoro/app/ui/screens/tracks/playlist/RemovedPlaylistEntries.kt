package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Tag

/**
 * Groups removed entries under the single playlist tag they came from.
 */
data class RemovedPlaylistEntries(
    val playlistTag: Tag,
    val entries: List<RemovedPlaylistEntryPayload>,
)

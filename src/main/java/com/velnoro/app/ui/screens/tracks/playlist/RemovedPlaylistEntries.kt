package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Tag

/**
 * Groups removed entries under the single playlist tag they came from.
 */
data class RemovedPlaylistEntries(
    val playlistTag: Tag,
    val entries: List<RemovedPlaylistEntryPayload>,
)

/** The undo snapshot of a removal, as the playlist view model names it. */
typealias RemovedPlaylistEntriesSnapshot = RemovedPlaylistEntries

package com.velnoro.app.ui.screens.tracks.playlist

import kotlin.time.Instant

/**
 * Data of a playlist entry that was removed.
 */
data class RemovedPlaylistEntryPayload(
    val trackId: Long,
    val trackIdAtSource: String,
    val isAvailableInCurrentSource: Boolean,
    val position: Int,
    val sourceTrackId: Long?,
    val addedAt: Instant?,
    val playlistItemIdAtSource: String?,
)

package com.velnoro.app.ui.screens.tracks.playlist

import arrow.core.Either
import com.velnoro.p3.domain.filtering.FilterQuery
import com.velnoro.p3.playback.queue.TrackIdSource

/** Loads one page of track ids of the playlist tag; null when the lookup fails. */
private class PlaylistKeysPageLoader(
    private val viewModel: PlaylistViewModel,
    private val query: PlaylistQuery,
    private val filter: FilterQuery,
) : TrackIdSource {
    override suspend fun fetchTrackIds(
        limit: Int,
        offset: Int,
    ): List<Long>? {
        // The tag is read from the query on every call, not captured once.
        val tag = query.tag
        // Offset and limit are passed through unchanged; a failed lookup returns null instead of a
        // partial or empty page, so callers can tell failure from an empty page.
        return when (val page = viewModel.repository.getPlaylistOccurrenceKeysPage(tag, filter, offset, limit)) {
            is Either.Right -> page.value.map { it.trackId }
            is Either.Left -> null
        }
    }
}

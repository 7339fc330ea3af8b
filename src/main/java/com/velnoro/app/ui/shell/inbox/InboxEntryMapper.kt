/*
 * Turns an inbox entry into a single playable Track2, picking either the first track that has
 * media or the entry's only track. Both entry points share buildItem, which takes the title and
 * artists from the track and falls back to the entry's when they are blank or empty. It attaches
 * at most one web source, built from the track's first media URL. The id comes from the entry id,
 * so both paths give the same id for the same entry.
 */
package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.api.inbox.InboxTrack
import com.velnoro.p3.domain.core.Artist
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Metadata
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackInfo
import com.velnoro.p3.domain.core.TrackSource

internal object InboxEntryMapper {
    fun fromFirstPlayableTrack(entry: InboxEntry, item: ImageItem?): Track2? {
        // Tracks with empty media are skipped; null when no track has any media.
        val track = entry.tracks.firstOrNull { it.media.isNotEmpty() } ?: return null
        return buildItem(entry, track, item)
    }

    fun fromSingleTrack(entry: InboxEntry, item: ImageItem?): Track2? {
        // Null when the entry has no tracks or more than one; the chosen track may have no media,
        // which yields a Track2 with no sources.
        val track = entry.tracks.singleOrNull() ?: return null
        return buildItem(entry, track, item)
    }

    private fun buildItem(
        entry: InboxEntry,
        track: InboxTrack,
        item: ImageItem?,
    ): Track2 {
        val platform = entry.copies.firstOrNull()?.platform.orEmpty()
        val source = track.media.firstOrNull()?.let { media ->
            val pageUrl = track.pageUrl ?: entry.pageUrl
            TrackSource(
                head = Source.Web(id = -1, platform = platform),
                id = track.ref,
                metadata = listOfNotNull(
                    Metadata("web_audio_url", media.url),
                    pageUrl?.let { Metadata("url", it) },
                ),
            )
        }
        val sources = listOfNotNull(source)
        // durationMs is cut to whole seconds by integer division, so 61999 ms gives 61.
        return Track2(
            id = stableId(entry.id),
            sources = sources,
            info = TrackInfo(
                title = track.title.ifBlank { entry.title },
                artists = track.artists.ifEmpty { entry.artists }.map { Artist(it.name) },
                null,
                null,
                emptyList(),
                null,
                albumTitle = entry.label,
                durationSeconds = track.durationMs?.let { (it / 1000).toInt() },
                null,
                null,
            ),
            tags = emptyList(),
            playlistPositions = emptyList(),
            image = item,
        )
    }

    // Derives a negative id from the hash of the entry id.
    fun stableId(id: String): Long = -(id.hashCode().toLong() and Int.MAX_VALUE.toLong()) - 1
}

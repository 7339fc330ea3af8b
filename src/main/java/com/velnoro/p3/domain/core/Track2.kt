package com.velnoro.p3.domain.core

import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * A track in the library: what is known about it ([info]), where it can be found ([sources],
 * grouped per combined copy in [links]), what each source says about it ([sourceTracks]) and the
 * lists it is in.
 */
data class Track2(
    val id: Long,
    val sources: List<TrackSource>,
    val info: TrackInfo,
    /** The track's places in each playlist that holds it. */
    val playlistPositions: List<PlaylistPositions> = emptyList(),
    val tags: List<Tag> = emptyList(),
    val image: ImageItem? = null,
    /** The copies of the track that were combined into this one; a track never combined has one per source. */
    val links: List<TrackLink> = sources.map { TrackLink(it) },
    val sourceTracks: List<SourceTrack> = emptyList(),
    val albums: List<Album> = emptyList(),
    val subtitle: String? = null,
    /** The title of the release (album) the track came out on, when it differs from the track's. */
    val displayTitle: String? = null,
) {
    val metadata: TrackInfo get() = info
    val release: TrackInfo get() = info
    val details: TrackInfo get() = info
    val imageItem: ImageItem? get() = image
    val cover: ImageItem? get() = image
    val artwork: ImageItem? get() = image
    val coverImage: ImageItem? get() = image
    val album: String? get() = albums.firstOrNull()?.info?.name ?: info.albumTitle

    /** The track can be played from at least one of its sources. */
    val canPlay: Boolean get() = sources.isNotEmpty()
    val isPlayable: Boolean get() = canPlay

    fun id(): Long = id

    fun info(): TrackInfo = info

    fun album(): String? = album

    fun cover(): ImageItem? = image

    fun canPlay(): Boolean = canPlay

    /** The track's combined copies, one per source for a track never combined. */
    fun details(): List<TrackLink> = links

    fun playlistPositions(): List<PlaylistPositions> = playlistPositions

    /**
     * For each of the track's lists (by association key), the ids at the source of the track's
     * occurrences there; "" for a list that holds the track without one.
     */
    fun associations(): Map<String, List<String>> = tags.associate { tag ->
        tag.associationKey to playlistPositions
            .filter { it.playlistTagSource == tag.source.source && it.playlistTagId == tag.id }
            .flatMap { p -> p.positions.map { it.trackIdAtSource } }
            .ifEmpty { listOf("") }
    }

    /** The cover that [source] gives the track, when it is a file on this machine or a web address. */
    fun coverFor(source: TrackSource): ImageItem? =
        source.getMetadataWithKey("artwork_url")?.let { ImageItem.RemoteUrlItem(it) }
            ?: source.getMetadataWithKey("artwork_path")?.let { ImageItem.FileImageItem(it) }

    fun artworkFor(source: TrackSource): ImageItem? = coverFor(source) ?: image
}

/** What is known about a track. */
data class TrackInfo(
    val title: String,
    val artists: List<Artist>,
    val releaseDate: LocalDate? = null,
    val bpm: Float? = null,
    val genres: List<Genre> = emptyList(),
    val key: String? = null,
    val albumTitle: String? = null,
    val durationSeconds: Int? = null,
    val starRating: Float? = null,
    val color: TrackColor? = null,
    val label: String? = null,
    val comments: String? = null,
) {
    val duration: Int? get() = durationSeconds
    val durationInSeconds: Int? get() = durationSeconds
    val recordLabel: String? get() = label
}

/** What one source says about a track. */
data class SourceTrack(
    val source: Source,
    val idAtSource: String,
    val title: String? = null,
    val artists: List<Artist> = emptyList(),
    val bpm: Float? = null,
    val key: String? = null,
    val releaseDate: LocalDate? = null,
    val label: String? = null,
    val durationSeconds: Int? = null,
    val starRating: Float? = null,
    val comments: String? = null,
    val colorId: Int? = null,
)

data class Album(val info: AlbumInfo)

data class AlbumInfo(val name: String)

data class Artist(val name: String)

data class Genre(val name: String)

/** A colour mark that a source (such as Rekordbox) gives a track; ids 1 to 8 are the palette. */
data class TrackColor(val colorId: Int, val name: String) {
    val id: Int get() = colorId
}

/** One key and value that a source keeps about a track or list, such as its "url". */
data class Metadata(val key: String, val value: String)

/** A track at one source: the source and the track's id there. */
data class TrackSource(
    val source: Source,
    val idAtSource: String,
    val metadatas: List<Metadata> = emptyList(),
    /** The stored row of this source track, when it is stored. */
    val sourceTrackId: Long? = null,
    /** When the library took the track in from this source, when it is known. */
    val addedAt: Instant? = null,
) {
    val metadata: List<Metadata> get() = metadatas

    fun getMetadataWithKey(key: String): String? = metadatas.firstOrNull { it.key == key }?.value

    companion object {
        operator fun invoke(head: Source, id: String, metadata: List<Metadata>): TrackSource = TrackSource(head, id, metadata)
    }
}

/** One copy of a track: its main source ([trackSource]) and every source it was found at. */
data class TrackLink(
    val trackSource: TrackSource,
    val sources: List<TrackSource> = listOf(trackSource),
) {
    val primary: TrackSource get() = trackSource
    val target: TrackSource get() = trackSource
    val scopedSources: List<TrackSource> get() = sources

    fun sourceTrack(): TrackSource = trackSource

    fun link(): TrackSource = trackSource
}

/** Cover art: a picture on the web or a file on this machine. */
sealed class ImageItem {
    abstract val debugLabel: String

    data class RemoteUrlItem(val url: String) : ImageItem() {
        override val debugLabel: String get() = "url:$url"
    }

    data class FileImageItem(val path: String) : ImageItem() {
        val uri: String get() = path
        override val debugLabel: String get() = "file:$path"
    }
}

package com.velnoro.p3.domain.core

import kotlin.time.Instant

/** One occurrence of a track in a playlist; a track may stand in one playlist more than once. */
data class PositionEntry(
    val trackId: Long?,
    val trackIdAtSource: String,
    val position: Int,
    val addedAt: Instant? = null,
    /** The playlist's own id for this occurrence, at sources that have one. */
    val playlistItemIdAtSource: String? = null,
    val sourceTrackId: Long? = null,
) {
    fun trackIdAtSourceOrEmpty(): String = trackIdAtSource
}

typealias PlaylistEntry = PositionEntry
typealias PlaylistRow = PositionEntry

/** A track's places in one playlist. */
data class PlaylistPositions(val playlistTagSource: Source, val playlistTagId: String, val positions: List<PositionEntry>)

/** A track to put into a list, with what is known of its occurrence there. */
data class PlaylistEntryRef(
    val trackId: Long,
    val trackIdAtSource: String?,
    val addedAt: Instant? = null,
    val playlistItemIdAtSource: String? = null,
)

/** Identifies one occurrence of a track in a playlist. */
data class PlaylistItemKey(val source: Source, val tagId: String, val trackId: Long, val position: Int)

/**
 * A move of one occurrence in a playlist: the occurrence is named by its track, its id at the
 * source and how many equal occurrences come before it; it goes after the anchor occurrence, or to
 * the top when there is none.
 */
data class MovedEntry(
    val trackId: Long,
    val trackIdAtSource: String,
    val duplicateIndex: Int,
    val anchorTrackId: Long?,
    val anchorTrackIdAtSource: String?,
    val anchorDuplicateIndex: Int,
)

/** A row of a playlist: the track and its occurrence in [playlist]. */
data class Track(
    val track: Track2,
    val positionEntry: PositionEntry,
    val playlist: Tag,
    val orderRank: Int = positionEntry.position,
) {
    val id: Long get() = track.id
    val key: Track2 get() = track
    val entry: PositionEntry get() = positionEntry
    val playlistItem: PositionEntry get() = positionEntry
    val occurrence: PositionEntry get() = positionEntry
    val list: Tag get() = playlist
    val sources: List<TrackSource> get() = track.sources
    val isPlayable: Boolean get() = track.isPlayable

    /** The list's source doesn't let tracks be taken out of it. */
    val isReadOnly: Boolean get() = !playlist.capabilities.canRemoveTracks

    /** The track is at the list's own source (the library's own, Tangle, holds every track), so the occurrence keeps its id there. */
    val isAvailable: Boolean get() = playlist.source.source is Source.Tangle || track.sources.any { it.source == playlist.source.source }
}

object TagTrackMapper {
    fun keyFor(track: Track, tag: Tag): PlaylistItemKey = PlaylistItemKey(tag.source.source, tag.id, track.id, track.positionEntry.position)

    fun toPlaylistItemKey(track: Track, tag: Tag): PlaylistItemKey = keyFor(track, tag)

    fun occurrenceKey(track: Track, tag: Tag): PlaylistItemKey = keyFor(track, tag)

    fun playlistItemKey(entry: PositionEntry, tag: Tag): PlaylistItemKey =
        PlaylistItemKey(tag.source.source, tag.id, entry.trackId ?: -1L, entry.position)

    /** The list's name at its source: before a pending rename, the name it had. */
    fun keyFor(tag: Tag): String = (tag.source as? TagSource.PendingRename)?.previousName ?: tag.name
}

fun playlistItemKey(entry: PositionEntry, tag: Tag): PlaylistItemKey = TagTrackMapper.playlistItemKey(entry, tag)

fun tagKey(tag: Tag): String = TagKeys.keyOf(tag)

fun Tag.playlistKey(): String = "playlist:${TagKeys.keyOf(this)}"

fun tagDragKey(tag: Tag): String = tag.playlistKey()

fun dropTargetKey(tag: Tag): String = tag.playlistKey()

fun playlistTagScopeKey(tag: Tag): String = TagKeys.keyOf(tag)

/** The key that stays the same for a list across renames and pending changes. */
val Tag.stableId: String get() = TagKeys.keyOf(this)

/** A source or list that the "added" date of a track is taken from. */
data class TrackSourceKey(val key: String) {
    companion object {
        fun fromPlaylist(tag: Tag): TrackSourceKey = TrackSourceKey(TagKeys.keyOf(tag))

        /** A sidebar child key such as "source-child:playlist:<list key>". */
        fun fromChildKey(childKey: String): TrackSourceKey =
            TrackSourceKey(childKey.removePrefix("source-child:").substringAfter(':'))
    }
}

/** When a track came into the library: the first time any playlist or source recorded it. */
data class TrackTimeline(val createdAt: Instant?) {
    companion object {
        /** With [entry] (or the list [source]) given, the date that it recorded, else the earliest of all; [sources] are the track's own. */
        fun resolve(
            positions: List<PlaylistPositions>,
            sources: List<TrackSource>,
            tags: List<Tag>,
            source: TrackSourceKey? = null,
            entry: PositionEntry? = null,
        ): TrackTimeline {
            if (entry?.addedAt != null) return TrackTimeline(entry.addedAt)
            val keyed = positions.filter { p ->
                source == null || tags.any { it.source.source == p.playlistTagSource && it.id == p.playlistTagId && TagKeys.keyOf(it) == source.key }
            }
            val listed = keyed.flatMap { it.positions }.mapNotNull { it.addedAt }
            // The track's own sources count too: a folder's file came in with them, before any list took it.
            val own = sources.mapNotNull { it.addedAt }
            return TrackTimeline((if (source == null) listed + own else listed.ifEmpty { own }).minOrNull())
        }
    }
}

package com.velnoro.p3.data.library

import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagEntryEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.domain.core.Album
import com.velnoro.p3.domain.core.AlbumInfo
import com.velnoro.p3.domain.core.Artist
import com.velnoro.p3.domain.core.Genre
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Metadata
import com.velnoro.p3.domain.core.PlaylistPositions
import com.velnoro.p3.domain.core.PositionEntry
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceTrack
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagCapabilities
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackColor
import com.velnoro.p3.domain.core.TrackInfo
import com.velnoro.p3.domain.core.TrackLink
import com.velnoro.p3.domain.core.TrackSource
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.time.Instant

/** Turns the library's rows into domain values and back. */
internal object LibraryMapping {
    const val ACTIVE = "Active"
    const val PENDING_CREATION = "PendingCreation"
    const val PENDING_RENAME = "PendingRename"
    const val PENDING_DELETION = "PendingDeletion"

    fun toTag(row: TagEntity, source: Source): Tag {
        val metadata = decodeMetadata(row.metadata)
        val tagSource = when (row.state) {
            PENDING_CREATION -> TagSource.PendingCreation(source, row.idAtSource, metadata)
            PENDING_RENAME -> TagSource.PendingRename(source, row.idAtSource, row.pendingName ?: row.name, row.previousName, metadata)
            PENDING_DELETION -> TagSource.PendingDeletion(source, row.idAtSource, metadata)
            else -> TagSource.Active(source, row.idAtSource, metadata)
        }
        return Tag(
            source = tagSource,
            name = row.name,
            type = TagType.entries.firstOrNull { it.name == row.type } ?: TagType.Tag,
            linkGroupId = row.linkGroupId?.toString(),
            platformListKind = row.platformListKind,
            capabilities = decodeCapabilities(row.capabilities),
            parentFolderIdAtSource = row.parentFolderIdAtSource,
        )
    }

    /** [tag]'s columns on top of [row] (or a new row); the link group is written apart. */
    fun toTagRow(tag: Tag, row: TagEntity?, now: Long): TagEntity {
        val state = when (tag.source) {
            is TagSource.Active -> ACTIVE
            is TagSource.PendingCreation -> PENDING_CREATION
            is TagSource.PendingRename -> PENDING_RENAME
            is TagSource.PendingDeletion -> PENDING_DELETION
        }
        val rename = tag.source as? TagSource.PendingRename
        return (row ?: TagEntity(sourceId = tag.source.source.id, idAtSource = tag.id, name = tag.name, type = tag.type.name, platformListKind = tag.platformListKind, createdAt = now))
            .copy(
                name = tag.name,
                type = tag.type.name,
                platformListKind = tag.platformListKind,
                state = state,
                pendingName = rename?.newName,
                previousName = rename?.previousName,
                parentFolderIdAtSource = tag.parentFolderIdAtSource,
                capabilities = encodeCapabilities(tag.capabilities),
                metadata = encodeMetadata(tag.source.metadata),
                updatedAt = now,
            )
    }

    /**
     * The library track [row] with [parts]: the track itself and the tracks merged into it, each
     * with its source tracks. [entries] are the track's places in lists, [tags] the lists by row id.
     */
    fun toTrack(
        row: TrackEntity,
        parts: List<Pair<TrackEntity, List<SourceTrackEntity>>>,
        sources: Map<Long, Source>,
        entries: List<TagEntryEntity>,
        tags: Map<Long, Tag>,
    ): Track2 {
        val links = parts.mapNotNull { (part, sourceTracks) ->
            val added = part.addedAt.takeIf { it > 0 }?.let(Instant::fromEpochMilliseconds)
            val trackSources = sourceTracks.mapNotNull { toTrackSource(it, sources)?.copy(addedAt = added) }
            trackSources.firstOrNull()?.let { TrackLink(it, trackSources) }
        }
        val sourceTracks = parts.flatMap { it.second }.mapNotNull { st ->
            val source = sources[st.sourceId] ?: return@mapNotNull null
            SourceTrack(
                source = source,
                idAtSource = st.idAtSource,
                title = st.title,
                artists = lines(st.artists).map(::Artist),
                bpm = st.bpm,
                key = st.musicalKey,
                releaseDate = st.releaseDate?.let(::parseDate),
                label = st.label,
                durationSeconds = st.durationSeconds,
                starRating = st.starRating,
                comments = st.comments,
                colorId = st.colorId,
            )
        }
        val positions = entries.groupBy { it.tagId }.mapNotNull { (tagId, tagEntries) ->
            val tag = tags[tagId] ?: return@mapNotNull null
            PlaylistPositions(tag.source.source, tag.id, tagEntries.map { toPositionEntry(it, sourceTrackIdOf(it, parts)) })
        }
        return Track2(
            id = row.id,
            sources = links.flatMap { it.sources },
            info = TrackInfo(
                title = row.title,
                artists = lines(row.artists).map(::Artist),
                releaseDate = row.releaseDate?.let(::parseDate),
                bpm = row.bpm,
                genres = lines(row.genres).map(::Genre),
                key = row.musicalKey,
                albumTitle = row.album,
                durationSeconds = row.durationSeconds,
                starRating = row.starRating,
                color = row.colorId?.let { TrackColor(it, row.colorName.orEmpty()) },
                label = row.label,
                comments = row.comments,
            ),
            playlistPositions = positions,
            tags = entries.map { it.tagId }.distinct().mapNotNull { tags[it] },
            image = row.imageUrl?.let { ImageItem.RemoteUrlItem(it) } ?: row.imagePath?.let { ImageItem.FileImageItem(it) },
            links = links,
            sourceTracks = sourceTracks,
            albums = row.album?.takeIf { it.isNotBlank() }?.let { listOf(Album(AlbumInfo(it))) }.orEmpty(),
        )
    }

    fun toPositionEntry(row: TagEntryEntity, sourceTrackId: Long? = null) = PositionEntry(
        trackId = row.trackId,
        trackIdAtSource = row.idAtSource.orEmpty(),
        position = row.position,
        addedAt = row.addedAt?.let(Instant::fromEpochMilliseconds),
        playlistItemIdAtSource = row.playlistItemIdAtSource,
        sourceTrackId = sourceTrackId,
    )

    private fun sourceTrackIdOf(entry: TagEntryEntity, parts: List<Pair<TrackEntity, List<SourceTrackEntity>>>): Long? =
        entry.idAtSource?.let { id -> parts.firstNotNullOfOrNull { (_, sts) -> sts.firstOrNull { it.idAtSource == id }?.id } }

    private fun toTrackSource(row: SourceTrackEntity, sources: Map<Long, Source>): TrackSource? {
        val source = sources[row.sourceId] ?: return null
        return TrackSource(source, row.idAtSource, decodeMetadata(row.metadata), row.id)
    }

    fun lines(value: String?): List<String> = value.orEmpty().lines().map(String::trim).filter(String::isNotEmpty)

    private fun parseDate(value: String): LocalDate? = runCatching { LocalDate.parse(value.take(10)) }.getOrNull()

    fun encodeMetadata(metadata: List<Metadata>): String =
        if (metadata.isEmpty()) "" else JsonObject(metadata.associate { it.key to JsonPrimitive(it.value) }).toString()

    fun decodeMetadata(value: String): List<Metadata> {
        if (value.isBlank()) return emptyList()
        return runCatching {
            (Json.parseToJsonElement(value) as JsonObject).mapNotNull { (key, v) -> v.jsonPrimitive.contentOrNull?.let { Metadata(key, it) } }
        }.getOrDefault(emptyList())
    }

    private fun encodeCapabilities(c: TagCapabilities): String =
        if (c == TagCapabilities()) "" else JsonObject(capabilityFlags(c).mapValues { JsonPrimitive(it.value) }).toString()

    private fun decodeCapabilities(value: String): TagCapabilities {
        if (value.isBlank()) return TagCapabilities()
        val flags = runCatching { (Json.parseToJsonElement(value) as JsonObject).mapValues { it.value.jsonPrimitive.booleanOrNull } }
            .getOrDefault(emptyMap())
        val d = TagCapabilities()
        return TagCapabilities(
            canGetTracks = flags["canGetTracks"] ?: d.canGetTracks,
            canAddTracks = flags["canAddTracks"] ?: d.canAddTracks,
            canRemoveTracks = flags["canRemoveTracks"] ?: d.canRemoveTracks,
            canReorder = flags["canReorder"] ?: d.canReorder,
            hasOrder = flags["hasOrder"] ?: d.hasOrder,
            canRenameAtSource = flags["canRenameAtSource"] ?: d.canRenameAtSource,
            canDeleteAtSource = flags["canDeleteAtSource"] ?: d.canDeleteAtSource,
            downloads = flags["downloads"] ?: d.downloads,
        )
    }

    private fun capabilityFlags(c: TagCapabilities) = mapOf(
        "canGetTracks" to c.canGetTracks,
        "canAddTracks" to c.canAddTracks,
        "canRemoveTracks" to c.canRemoveTracks,
        "canReorder" to c.canReorder,
        "hasOrder" to c.hasOrder,
        "canRenameAtSource" to c.canRenameAtSource,
        "canDeleteAtSource" to c.canDeleteAtSource,
        "downloads" to c.downloads,
    )
}

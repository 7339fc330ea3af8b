package com.velnoro.p3.domain.sync

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagEntryEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.domain.core.PlatformListKind
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.TrackChange
import com.velnoro.p3.domain.sync.review.SyncChangeKind
import com.velnoro.p3.domain.sync.review.SyncChangeSide

/**
 * Writes what the sync of a music service (or of an exported library file) read into the library:
 * one source track per item at the source, each with its library track, and one list per list at
 * the source with its entries in the source's order. Items and lists that are gone from the source
 * are removed, and with them the library tracks that no other source holds; an item that left one of
 * the lists waits for the sync's review, which may bring it back ([removeHeld]).
 */
class SourceLibraryWriter(
    private val database: LibraryDatabase,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** A track as the source lists it; [idAtSource] is the source's own id for it. */
    data class Item(
        val idAtSource: String,
        val title: String,
        val artists: List<String> = emptyList(),
        val album: String? = null,
        val durationSeconds: Int? = null,
        val releaseDate: String? = null,
        val genres: List<String> = emptyList(),
        val bpm: Float? = null,
        val musicalKey: String? = null,
        val comments: String? = null,
    )

    /** A list at the source, holding the items [itemIds] in order. */
    data class Listing(
        val idAtSource: String,
        val name: String,
        val itemIds: List<String>,
        val kind: PlatformListKind = PlatformListKinds.Playlist,
        val type: TagType = TagType.Playlist,
    )

    fun write(source: Source, items: List<Item>, lists: List<Listing>, progress: SyncProgress? = null): SyncResult {
        val known = database.trackDao.getSourceTracksForSource(source.id).associateBy { it.idAtSource }
        // A source track of a track merged into another is listed as the kept track, where the merge moved its list places.
        val keptOf = database.query("SELECT id, merged_into_id FROM tracks WHERE merged_into_id IS NOT NULL") { it.getLong(1) to it.getLong(2) }.toMap()
        val trackIds = HashMap<String, Long>()
        val added = mutableSetOf<Long>()
        val updated = mutableSetOf<Long>()
        var unchanged = 0
        val now = clock()
        var changes = emptyList<PlaylistChange>()
        database.transaction {
            items.distinctBy { it.idAtSource }.forEachIndexed { index, item ->
                val existing = known[item.idAtSource]
                val row = sourceTrack(source.id, item)
                if (existing == null) {
                    val trackId = database.trackDao.insert(track(item, now))
                    database.trackDao.insertSourceTrack(row.copy(trackId = trackId))
                    added += trackId
                    trackIds[item.idAtSource] = trackId
                } else {
                    trackIds[item.idAtSource] = keptOf[existing.trackId] ?: existing.trackId
                    if (existing.copy(id = 0) == row.copy(trackId = existing.trackId)) {
                        unchanged++
                    } else {
                        database.execute(
                            "UPDATE source_tracks SET title = ?, artists = ?, bpm = ?, musical_key = ?, release_date = ?, " +
                                "duration_seconds = ?, comments = ? WHERE id = ?",
                            row.title, row.artists, row.bpm, row.musicalKey, row.releaseDate, row.durationSeconds, row.comments, existing.id,
                        )
                        updated += existing.trackId
                    }
                }
                if (index % 200 == 0) progress?.report("Reading ${source.displayName}", index, items.size)
            }
            changes = writeLists(source, items, lists, trackIds, now)
        }
        val vanished = known.filterKeys { it !in trackIds }.values.toList()
        // A track that left one of the source's lists stays until that change is settled: its review may bring it back.
        val leaving = changes.flatMap { it.tracks }.mapTo(HashSet()) { it.trackKey }
        val (held, gone) = vanished.partition { (keptOf[it.trackId] ?: it.trackId).toString() in leaving }
        remove(gone)
        database.invalidate(LibrarySchema.SOURCE_TRACKS, LibrarySchema.TRACKS, LibrarySchema.TAGS, LibrarySchema.TAG_ENTRIES)
        return SyncResult(added, updated, vanished.size, unchanged, changes, held.map { it.id })
    }

    /** Removes the source tracks [ids] that [write] held, but those whose track is in one of the source's lists again. */
    fun removeHeld(source: Source, ids: Collection<Long>) {
        if (ids.isEmpty()) return
        val listed = database.query("SELECT e.track_id FROM tag_entries e JOIN tags g ON g.id = e.tag_id WHERE g.source_id = ?", source.id) { it.getLong(1) }.toSet()
        val keptOf = database.query("SELECT id, merged_into_id FROM tracks WHERE merged_into_id IS NOT NULL") { it.getLong(1) to it.getLong(2) }.toMap()
        remove(database.trackDao.getSourceTracksForSource(source.id).filter { it.id in ids && (keptOf[it.trackId] ?: it.trackId) !in listed })
        database.invalidate(LibrarySchema.SOURCE_TRACKS, LibrarySchema.TRACKS)
    }

    /** Writes the lists; returns how the tracks of those the library held already changed at the source. */
    private fun writeLists(source: Source, items: List<Item>, lists: List<Listing>, trackIds: Map<String, Long>, now: Long): List<PlaylistChange> {
        val changes = ArrayList<PlaylistChange>()
        val byId = items.associateBy { it.idAtSource }
        val tagDao = database.tagDao
        val present = lists.mapTo(HashSet()) { it.idAtSource }
        tagDao.getForSource(source.id).filter { it.idAtSource !in present }.forEach { tagDao.delete(it.id) }
        lists.forEach { list ->
            val existing = tagDao.find(source.id, list.idAtSource)
            val tagId = if (existing == null) {
                tagDao.insert(
                    TagEntity(
                        sourceId = source.id,
                        idAtSource = list.idAtSource,
                        name = list.name,
                        type = list.type.name,
                        platformListKind = list.kind,
                        createdAt = now,
                        updatedAt = now,
                    ),
                )
            } else {
                if (existing.name != list.name) tagDao.update(existing.copy(name = list.name, updatedAt = now))
                existing.id
            }
            val entries = list.itemIds.mapNotNull { id -> trackIds[id]?.let { TagEntryEntity(tagId = tagId, trackId = it, idAtSource = id, addedAt = now) } }
            if (existing != null) {
                val before = tagDao.getEntries(tagId)
                val was = before.mapTo(HashSet()) { it.trackId }
                val after = entries.mapTo(HashSet()) { it.trackId }
                // A track gone from the source's items is named as the library holds it.
                fun change(entry: TagEntryEntity, kind: SyncChangeKind) = byId[entry.idAtSource]?.let { item ->
                    TrackChange(entry.trackId.toString(), item.title, item.artists.joinToString(), mapOf(SyncChangeSide.Platform to kind))
                } ?: database.trackDao.getById(entry.trackId).let { track ->
                    TrackChange(entry.trackId.toString(), track?.title, track?.artists?.replace("\n", ", "), mapOf(SyncChangeSide.Platform to kind))
                }
                val tracks = entries.filter { it.trackId !in was }.map { change(it, SyncChangeKind.Add) } +
                    before.filter { it.trackId !in after }.map { change(it, SyncChangeKind.Remove) }
                if (tracks.isNotEmpty()) {
                    val snapshot = PlaylistSnapshot(entries.mapIndexed { i, e -> SnapshotItem(e.idAtSource.orEmpty(), i, null, null, e.trackId, null) })
                    changes += PlaylistChange(TagKeys.keyOf(TagSource.Active(source, list.idAtSource)), list.name, tracks, list.idAtSource, snapshot = snapshot)
                }
            }
            tagDao.replaceEntries(tagId, entries)
        }
        return changes
    }

    /** How many tracks and lists the library holds from [source]. */
    fun counts(source: Source): Pair<Int, Int> =
        database.trackDao.getSourceTracksForSource(source.id).size to database.tagDao.getForSource(source.id).size

    /** Removes the source tracks, and the library tracks that are left without any. */
    private fun remove(sourceTracks: List<SourceTrackEntity>) {
        if (sourceTracks.isEmpty()) return
        database.transaction {
            sourceTracks.forEach { database.execute("DELETE FROM source_tracks WHERE id = ?", it.id) }
            val keptIds = sourceTracks.flatMap { s ->
                database.query("SELECT merged_into_id FROM tracks WHERE id = ? AND merged_into_id IS NOT NULL", s.trackId) { it.getLong(1) }
            }
            (sourceTracks.map { it.trackId } + keptIds).distinct().forEach { trackId ->
                // A track that others were merged into stays while one of them has a source.
                database.execute(
                    "DELETE FROM tracks WHERE id = ? AND NOT EXISTS (SELECT 1 FROM source_tracks st JOIN tracks m ON m.id = st.track_id " +
                        "WHERE m.id = ? OR m.merged_into_id = ?)",
                    trackId, trackId, trackId,
                )
            }
        }
    }

    private fun track(item: Item, now: Long) = TrackEntity(
        title = item.title,
        artists = item.artists.joinToString("\n"),
        album = item.album,
        genres = item.genres.joinToString("\n"),
        releaseDate = item.releaseDate,
        bpm = item.bpm,
        musicalKey = item.musicalKey,
        durationSeconds = item.durationSeconds,
        comments = item.comments,
        addedAt = now,
        updatedAt = now,
    )

    private fun sourceTrack(sourceId: Long, item: Item) = SourceTrackEntity(
        trackId = 0,
        sourceId = sourceId,
        idAtSource = item.idAtSource,
        title = item.title,
        artists = item.artists.joinToString("\n"),
        bpm = item.bpm,
        musicalKey = item.musicalKey,
        releaseDate = item.releaseDate,
        durationSeconds = item.durationSeconds,
        comments = item.comments,
    )
}

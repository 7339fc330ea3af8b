package com.velnoro.p3.data.library

import arrow.core.Either
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagEntryEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.sources.SourceMapping
import com.velnoro.p3.domain.core.CreationTarget
import com.velnoro.p3.domain.core.ImportStats
import com.velnoro.p3.domain.core.LibraryEntry
import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.LibraryFolderKind
import com.velnoro.p3.domain.core.LibraryState
import com.velnoro.p3.domain.core.MovedEntry
import com.velnoro.p3.domain.core.PagingStats
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.PlaylistEntryRef
import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.PositionEntry
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagAvailability
import com.velnoro.p3.domain.core.TagCapabilities
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackAttributePresence
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.FilterPhase
import com.velnoro.p3.domain.filtering.FilterQuery
import com.velnoro.p3.domain.filtering.SourceKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

/**
 * The library over the database: lists (tags and playlists) with their entries in order, tracks
 * with their source tracks, merges, and the filter queries the views page through. Lists are found
 * by their source and their id at it; a list made or changed here waits as a pending change for
 * the next sync of its source, except in the library's own source, which has nothing to sync.
 */
class TagRepositoryImpl(private val db: LibraryDatabase) : TagRepository {
    private val tagDao = db.tagDao
    private val trackDao = db.trackDao
    private val queries = TrackQueries(db)
    private val writeLock = Mutex()

    override val rankedTags: Flow<List<Tag>> = db.observe(*TAG_TABLES) { ranked() }.distinctUntilChanged()

    override suspend fun fetchTags(): Either<Throwable, List<Tag>> = read { allTags().values.sortedBy { it.name.lowercase() } }

    override suspend fun getTag(id: String, source: Source): Tag? = db.io { findTag(source, id) }

    override fun observeTag(id: String, source: Source): Flow<Tag> =
        db.observe(*TAG_TABLES) { findTag(source, id) }.filterNotNull().distinctUntilChanged()

    override suspend fun getTagsByLinkGroupId(groupId: String): List<Tag> = db.io {
        groupId.toLongOrNull()?.let { g -> tagDao.getByLinkGroup(g).mapNotNull { allTags()[it.id] } }.orEmpty()
    }

    override fun observeSiblingTags(tag: Tag): Flow<List<Tag>> = db.observe(*TAG_TABLES) {
        val row = rowOf(tag)
        val siblings = row?.linkGroupId?.let { g -> tagDao.getByLinkGroup(g) }
        if (siblings == null) listOfNotNull(row?.let { allTags()[it.id] } ?: tag) else allTags().let { tags -> siblings.mapNotNull { tags[it.id] } }
    }.distinctUntilChanged()

    override suspend fun getAllTagsForSource(source: Source): Either<Throwable, List<Tag>> = read {
        val tags = allTags()
        tagDao.getForSource(source.id).mapNotNull { tags[it.id] }
    }

    override suspend fun getAllTags(filter: FilterNode?): Either<Throwable, List<Tag>> = read {
        if (filter == null) allTags().values.toList() else tagsOf(queries.trackIds(filter))
    }

    override suspend fun getTagsForTracks(trackIds: List<Long>): Either<Throwable, List<Tag>> = read { tagsOf(trackIds) }

    override suspend fun getCommonTagsForTracks(trackIds: List<Long>): Either<Throwable, List<Tag>> = read {
        if (trackIds.isEmpty()) return@read emptyList()
        val wanted = trackIds.toSet()
        val tags = allTags()
        tagDao.getEntriesForTracks(wanted).groupBy { it.tagId }
            .filterValues { entries -> entries.mapTo(HashSet()) { it.trackId }.containsAll(wanted) }
            .keys.mapNotNull { tags[it] }
    }

    override suspend fun getTagsQueryStats(filter: FilterNode): Either<Throwable, LibraryEntry> = read {
        val ids = queries.trackIds(filter)
        LibraryEntry(trackCount = ids.size, tagCount = tagsOf(ids).size)
    }

    override suspend fun hasAnyTags(): Boolean = db.io { db.queryLong("SELECT COUNT(*) FROM tags") > 0 }

    /** The list's entries, and those whose track can be played from a source that is not disabled. */
    override suspend fun lookupTag(tag: Tag): Either<Throwable, TagAvailability> = read {
        val row = requireRow(tag)
        val total = db.queryLong("SELECT COUNT(*) FROM tag_entries WHERE tag_id = ?", row.id).toInt()
        val available = db.queryLong(
            "SELECT COUNT(*) FROM tag_entries e WHERE e.tag_id = ? AND EXISTS (SELECT 1 FROM source_tracks st " +
                "JOIN tracks m ON m.id = st.track_id JOIN source_instances s ON s.id = st.source_id " +
                "WHERE (m.id = e.track_id OR m.merged_into_id = e.track_id) AND s.status <> ?)",
            row.id, SourceStatus.Disabled.name,
        ).toInt()
        TagAvailability(available = available, total = total)
    }

    /**
     * Makes the list at each of [targets] (in the library's own source when there is none and no
     * [correspondingTrackSources]; a library target is the library's own source, made with its
     * first list); lists made at more than one source are combined into one link group.
     */
    override suspend fun createNewTag(
        name: String,
        correspondingTrackSources: List<Source>,
        tagType: TagType,
        targets: List<CreationTarget>,
    ): Either<Throwable, List<Tag>> = write {
        val defaultKind = if (tagType == TagType.Playlist) PlatformListKinds.Playlist else PlatformListKinds.Tag
        val places = targets.map { (if (it.source is Source.Tangle) librarySource() else it.source) to it.tagKind }
            .ifEmpty { correspondingTrackSources.map { it to defaultKind } }
            .ifEmpty { listOf(librarySource() to defaultKind) }
            .distinctBy { it.first.id }
        val now = System.currentTimeMillis()
        val ids = places.map { (source, kind) ->
            val id = UUID.randomUUID().toString()
            val state = if (source is Source.Tangle) TagSource.Active(source, id) else TagSource.PendingCreation(source, id)
            val capabilities = TagCapabilities(
                canAddTracks = true,
                canRemoveTracks = true,
                canReorder = tagType == TagType.Playlist,
                hasOrder = tagType == TagType.Playlist,
                canRenameAtSource = true,
                canDeleteAtSource = true,
            )
            tagDao.insert(LibraryMapping.toTagRow(Tag(state, name, tagType, platformListKind = kind, capabilities = capabilities), null, now))
        }
        if (ids.size > 1) tagDao.setLinkGroup(ids, db.linkGroupDao.create())
        val tags = allTags()
        ids.mapNotNull { tags[it] }
    }

    override suspend fun updateTag(tag: Tag): Either<Throwable, Unit> = write {
        val row = requireRow(tag)
        tagDao.update(LibraryMapping.toTagRow(tag, row, System.currentTimeMillis()))
    }

    override suspend fun updateTag(tagId: Long, label: String, detail: Tag): Either<Throwable, Unit> =
        updateTag(detail.copy(label = label))

    /** A list not yet made at its source goes at once; any other waits for the next sync, and [restoreTag] can bring it back. */
    override suspend fun markTagAsPendingDeletion(tag: Tag): Either<Throwable, Unit> = write {
        val row = requireRow(tag)
        if (row.state == LibraryMapping.PENDING_CREATION) {
            tagDao.delete(row.id)
            db.linkGroupDao.deleteEmpty()
        } else {
            tagDao.update(row.copy(state = LibraryMapping.PENDING_DELETION, updatedAt = System.currentTimeMillis()))
        }
    }

    override suspend fun restoreTag(tag: Tag): Either<Throwable, Unit> = write {
        val row = requireRow(tag)
        if (row.state == LibraryMapping.PENDING_DELETION) {
            tagDao.update(row.copy(state = LibraryMapping.ACTIVE, updatedAt = System.currentTimeMillis()))
        }
    }

    override suspend fun discardPendingCreation(tag: Tag): Either<Throwable, Unit> = write {
        val row = requireRow(tag)
        if (row.state == LibraryMapping.PENDING_CREATION) tagDao.delete(row.id)
        db.linkGroupDao.deleteEmpty()
    }

    /** The lists (and the groups they were in) become one group. */
    override suspend fun linkTags(tags: List<Tag>): Either<Throwable, Unit> = write {
        val rows = tags.map(::requireRow)
        val groups = rows.mapNotNull { it.linkGroupId }.distinct()
        val group = groups.firstOrNull() ?: db.linkGroupDao.create()
        val members = rows.map { it.id } + groups.drop(1).flatMap { g -> tagDao.getByLinkGroup(g).map { it.id } }
        tagDao.setLinkGroup(members.distinct(), group)
        db.linkGroupDao.deleteEmpty()
    }

    override suspend fun unlinkTag(tag: Tag): Either<Throwable, Unit> = write {
        val row = requireRow(tag)
        val group = row.linkGroupId ?: return@write
        tagDao.setLinkGroup(listOf(row.id), null)
        // A group left with one list is no group.
        tagDao.getByLinkGroup(group).singleOrNull()?.let { tagDao.setLinkGroup(listOf(it.id), null) }
        db.linkGroupDao.deleteEmpty()
    }

    override suspend fun getTrackIdsByTags(tags: List<Tag>): Map<Tag, Set<Long>> = db.io {
        tags.associateWith { tag -> rowOf(tag)?.let { row -> tagDao.getEntries(row.id).mapTo(LinkedHashSet()) { it.trackId } }.orEmpty() }
    }

    override suspend fun getTrackById(id: Long): Track2? = db.io { trackById(id) }

    override fun observeTrackById(id: Long): Flow<Track2?> = db.observe(*TRACK_TABLES) { trackById(id) }.distinctUntilChanged()

    override suspend fun getTracksByIds(ids: List<Long>): Map<Long, Track2> = db.io { loadTracks(ids) }

    override suspend fun getAllTracks(filter: FilterNode): Either<Throwable, List<Track2>> = read { tracksInOrder(queries.trackIds(filter)) }

    override fun getAllTracksByTag(tag: Tag): Flow<List<Track2>> = db.observe(*TRACK_TABLES) {
        rowOf(tag)?.let { row -> tracksInOrder(tagDao.getEntries(row.id).map { it.trackId }.distinct()) }.orEmpty()
    }.distinctUntilChanged()

    override fun getAllTracksByEffectiveTag(tag: Tag): Flow<List<Track2>> = db.observe(*TRACK_TABLES) {
        val row = rowOf(tag) ?: return@observe emptyList()
        val lists = listOf(row) + row.linkGroupId?.let { g -> tagDao.getByLinkGroup(g).filter { it.id != row.id } }.orEmpty()
        tracksInOrder(lists.flatMap { list -> tagDao.getEntries(list.id).map { it.trackId } }.distinct())
    }.distinctUntilChanged()

    override fun observeLibraryFolders(source: Source): Flow<List<LibraryFolder>> = db.observe(LibrarySchema.LIBRARY_FOLDERS) {
        tagDao.getFolders(listOf(source.id)).map { row ->
            LibraryFolder(
                source = source,
                idAtSource = row.idAtSource,
                name = row.name,
                kind = LibraryFolderKind.entries.firstOrNull { it.name == row.kind } ?: LibraryFolderKind.Playlist,
                parentFolderIdAtSource = row.parentFolderIdAtSource,
                position = row.position,
            )
        }
    }.distinctUntilChanged()

    override suspend fun getAllTracksBySource(source: Source): Either<Throwable, List<Track2>> = read {
        val ids = trackDao.getSourceTracksForSource(source.id).map { it.trackId }.mapNotNull(::libraryTrackId)
        tracksInOrder(ids.distinct())
    }

    override suspend fun getTracksPage(filter: FilterNode, limit: Int, offset: Int): Either<Throwable, List<Track2>> = read {
        val query = FilterQuery(filter)
        tracksInOrder(queries.trackIds(query, limit, offset))
    }

    override suspend fun getTrackCount(filter: FilterNode): Either<Throwable, Int> = read { queries.count(filter) }

    override suspend fun hasAnyTracks(): Boolean = db.io { db.queryLong("SELECT COUNT(*) FROM tracks WHERE merged_into_id IS NULL") > 0 }

    /** The library track that holds the source track, following a merge to the track it went into. */
    override suspend fun findTrackIdBySource(source: Source, idAtSource: String): Long? = db.io {
        trackDao.getSourceTrack(source.id, idAtSource)?.let { libraryTrackId(it.trackId) }
    }

    override suspend fun getTrackAttributePresence(): TrackAttributePresence? = db.io {
        fun any(condition: String) = db.queryLong("SELECT COUNT(*) FROM tracks WHERE merged_into_id IS NULL AND $condition") > 0
        TrackAttributePresence(
            hasKey = any("musical_key IS NOT NULL AND musical_key <> ''"),
            hasColor = any("color_id IS NOT NULL"),
            hasStarRating = any("star_rating IS NOT NULL AND star_rating > 0"),
            hasBpm = any("bpm IS NOT NULL AND bpm > 0"),
            hasLocalFile = db.queryLong(
                "SELECT COUNT(*) FROM source_tracks st JOIN source_instances s ON s.id = st.source_id WHERE s.type IN (${FILE_TYPES.joinToString { "?" }})",
                *FILE_TYPES.toTypedArray(),
            ) > 0,
            hasSources = db.queryLong(
                "SELECT COUNT(*) FROM source_tracks st JOIN source_instances s ON s.id = st.source_id WHERE s.type <> ?",
                SourceType.Tangle.name,
            ) > 0,
            hasBandcampLinked = db.queryLong(
                "SELECT COUNT(*) FROM source_tracks st JOIN source_instances s ON s.id = st.source_id WHERE s.type = ?",
                SourceType.Bandcamp.name,
            ) > 0,
            hasBandcampCollectionTag = db.queryLong("SELECT COUNT(*) FROM tags WHERE platform_list_kind = ?", PlatformListKinds.BandcampPurchased) > 0,
        )
    }

    override suspend fun getAllTrackIdsForQuery(query: FilterQuery): Either<Throwable, List<Long>> = read { queries.trackIds(query) }

    override suspend fun getTrackIdsPage(query: FilterQuery, limit: Int, offset: Int): Either<Throwable, List<Long>> =
        read { queries.trackIds(query, limit, offset) }

    /** Visible tracks whose text holds [query] in the fields of [phase]; [categoryId] a source key to keep to. */
    override suspend fun searchTrackIds(query: String, phase: FilterPhase, categoryId: String?): List<Long> = db.io {
        val text = TrackQueries.searchCondition(query, phase.fields) ?: return@io emptyList()
        val node = categoryId?.let { AndFilter(listOf(text, sourceCondition(it))) } ?: text
        queries.trackIds(node)
    }

    override suspend fun searchTrackIdsByPhase(query: String, phase: FilterPhase, node: FilterNode, scope: TrackVisibilityScope): List<Long> = db.io {
        val text = TrackQueries.searchCondition(query, phase.fields) ?: return@io emptyList()
        queries.trackIds(AndFilter(listOf(node, text)), scope)
    }

    /**
     * Merges the tracks into the one with [keepId]: they (and what was merged into them) keep their
     * rows pointing at it, and their places in lists become its places.
     */
    override suspend fun mergeTracks(ids: List<Long>, keepId: Long): Either<Throwable, Track2> = write { merge(ids, keepId) }

    override suspend fun mergeTracksBatch(groups: List<Pair<List<Long>, Long>>, onProgress: (Int, Int) -> Unit): Int {
        var merged = 0
        groups.forEachIndexed { index, (ids, keepId) ->
            if (mergeTracks(ids, keepId).isRight()) merged++
            onProgress(index + 1, groups.size)
        }
        return merged
    }

    /** Splits off every track merged into [trackId]; each gets back the list places of its own source tracks. */
    override suspend fun unmergeTrack(trackId: Long): Either<Throwable, Unit> = write {
        val parts = trackDao.getMergedInto(trackId)
        require(parts.isNotEmpty()) { "Track $trackId has no merged tracks" }
        trackDao.setMergedInto(parts.map { it.id }, null)
        val entries = tagDao.getEntriesForTracks(listOf(trackId))
        parts.forEach { part ->
            val own = trackDao.getSourceTracks(part.id).mapTo(HashSet()) { it.idAtSource }
            entries.filter { it.idAtSource != null && it.idAtSource in own }.forEach { entry ->
                db.execute("UPDATE tag_entries SET track_id = ? WHERE id = ?", part.id, entry.id)
            }
        }
        db.invalidate(LibrarySchema.TAG_ENTRIES)
    }

    /** Puts the track into the list once (a track already in it stays as it is). */
    override suspend fun addTagToTrack(trackId: Long, idAtSource: String?, tag: Tag): Either<Throwable, Unit> = write {
        val row = requireRow(tag)
        if (tagDao.getEntries(row.id).none { it.trackId == trackId }) {
            append(row, listOf(PlaylistEntryRef(trackId, idAtSource)))
        }
    }

    /** The track's entries in the list come to stand for [idsAtSource]: entries are kept, re-aimed or added as needed. */
    override suspend fun addOrRescopeTagBatch(trackId: Long, idsAtSource: List<String>, tag: Tag): Either<Throwable, Unit> = write {
        val row = requireRow(tag)
        val entries = tagDao.getEntries(row.id).filter { it.trackId == trackId }
        val missing = idsAtSource.filter { id -> entries.none { it.idAtSource == id } }.toMutableList()
        entries.filter { it.idAtSource == null || it.idAtSource !in idsAtSource }.forEach { entry ->
            val id = missing.removeFirstOrNull() ?: return@forEach
            db.execute("UPDATE tag_entries SET id_at_source = ? WHERE id = ?", id, entry.id)
        }
        db.invalidate(LibrarySchema.TAG_ENTRIES)
        val added = if (entries.isEmpty() && idsAtSource.isEmpty()) listOf(PlaylistEntryRef(trackId, null)) else missing.map { PlaylistEntryRef(trackId, it) }
        append(row, added)
    }

    override suspend fun addTagToEntries(
        entries: List<PlaylistEntryRef>,
        tag: Tag,
        afterTrackId: Long?,
        afterIdAtSource: String?,
    ): Either<Throwable, Unit> = write {
        val row = requireRow(tag)
        val current = tagDao.getEntries(row.id)
        // A list without order holds each track once.
        val added = if (tag.capabilities.hasOrder || tag.type == TagType.Playlist) entries else entries.filter { e -> current.none { it.trackId == e.trackId } }
        val anchor = afterTrackId?.let { id -> current.indexOfLast { it.trackId == id && (afterIdAtSource == null || it.idAtSource == afterIdAtSource) } }
        insertAt(row, current, added, if (anchor == null || anchor < 0) current.size else anchor + 1)
    }

    override suspend fun removeTagFromTrack(trackId: Long, tag: Tag, idAtSource: String): Either<Throwable, Unit> = write {
        val row = requireRow(tag)
        val entries = tagDao.getEntries(row.id).filter { it.trackId == trackId }
        val scoped = entries.filter { it.idAtSource == idAtSource }
        (if (idAtSource.isBlank() || scoped.isEmpty()) entries else scoped).forEach { tagDao.deleteEntry(it.id) }
        renumber(row.id)
    }

    override suspend fun removeTagFromTracks(trackIds: List<Long>, tag: Tag): Either<Throwable, Unit> = write {
        val row = requireRow(tag)
        trackIds.forEach { tagDao.deleteEntries(row.id, it) }
        renumber(row.id)
    }

    override suspend fun setTracksHidden(trackIds: Collection<Long>, hidden: Boolean): Either<Throwable, Unit> = write {
        trackDao.setHidden(trackIds, hidden)
    }

    override suspend fun removeTagFromTracksPermanently(trackId: Long, tag: Tag): Either<Throwable, Unit> =
        removeTagFromTracks(listOf(trackId), tag)

    override suspend fun removeAllInstancesOfTag(trackId: Long, tag: Tag): Either<Throwable, Unit> =
        removeTagFromTracks(listOf(trackId), tag)

    override suspend fun getPlaylistPositionsForTag(tag: Tag): List<PositionEntry> = db.io {
        val row = rowOf(tag) ?: return@io emptyList()
        val entries = tagDao.getEntries(row.id)
        val sourceTracks = trackDao.getSourceTracks(entries.map { it.trackId } + trackDao.getMergedInto(entries.map { it.trackId }).map { it.id })
            .associateBy { it.idAtSource }
        entries.map { LibraryMapping.toPositionEntry(it, it.idAtSource?.let { id -> sourceTracks[id]?.id }) }
    }

    override suspend fun insertTracks(entries: List<PlaylistEntryRef>, tag: Tag): Either<Throwable, Unit> = write {
        append(requireRow(tag), entries)
    }

    /** Inserts after the [position]-th occurrence (counting from 0) of the anchor track, or at index [position] without an anchor. */
    override suspend fun insertTracks(
        trackIds: List<Long>,
        tag: Tag,
        anchorTrackId: Long?,
        anchorTrackIdAtSource: String?,
        position: Int,
    ): Either<Throwable, Unit> = write {
        val row = requireRow(tag)
        val current = tagDao.getEntries(row.id)
        val index = if (anchorTrackId != null) {
            occurrenceIndex(current, anchorTrackId, anchorTrackIdAtSource, position)?.plus(1) ?: current.size
        } else {
            position.coerceIn(0, current.size)
        }
        insertAt(row, current, trackIds.map { PlaylistEntryRef(it, null) }, index)
    }

    override suspend fun removePlaylistEntryByPosition(playlistTag: Tag, trackId: Long, position: Int): Either<Throwable, Unit> = write {
        val row = requireRow(playlistTag)
        val entry = tagDao.getEntries(row.id).firstOrNull { it.trackId == trackId && it.position == position }
            ?: throw NoSuchElementException("No entry of track $trackId at $position")
        tagDao.deleteEntry(entry.id)
        renumber(row.id)
    }

    /** The list's entries become [positions] in the order given; an entry without a track id is found by its id at [source]. */
    override suspend fun replacePlaylistPositions(tag: Tag, source: Source, positions: List<PositionEntry>): Either<Throwable, Unit> = write {
        val row = requireRow(tag)
        val entries = positions.mapNotNull { p ->
            val trackId = p.trackId ?: trackDao.getSourceTrack(source.id, p.trackIdAtSource)?.let { libraryTrackId(it.trackId) } ?: return@mapNotNull null
            TagEntryEntity(
                tagId = row.id,
                trackId = trackId,
                idAtSource = p.trackIdAtSource.ifEmpty { null },
                playlistItemIdAtSource = p.playlistItemIdAtSource,
                addedAt = p.addedAt?.toEpochMilliseconds(),
            )
        }
        tagDao.replaceEntries(row.id, entries)
    }

    /** Each move takes one occurrence out and puts it after its anchor occurrence, or at the top without one. */
    override suspend fun moveTracksInPlaylist(tag: Tag, moves: List<MovedEntry>): Either<Throwable, Unit> = write {
        val row = requireRow(tag)
        val entries = tagDao.getEntries(row.id).toMutableList()
        moves.forEach { move ->
            val from = occurrenceIndex(entries, move.trackId, move.trackIdAtSource, move.duplicateIndex) ?: return@forEach
            val moved = entries.removeAt(from)
            val to = move.anchorTrackId?.let { occurrenceIndex(entries, it, move.anchorTrackIdAtSource, move.anchorDuplicateIndex)?.plus(1) } ?: 0
            entries.add(to, moved)
        }
        tagDao.setPositions(entries.mapIndexed { index, entry -> entry.id to index })
    }

    /** Orders each ordered list of [tag]'s link group as [tag] is: shared tracks in its order first, the others after, as they were. */
    override suspend fun normalizeLinkedPlaylistOrder(tag: Tag) {
        db.io {
            writeBlocking {
                val row = requireRow(tag)
                val group = row.linkGroupId ?: return@writeBlocking
                val reference = tagDao.getEntries(row.id).map { it.trackId }.distinct().withIndex().associate { it.value to it.index }
                tagDao.getByLinkGroup(group).filter { it.id != row.id }.forEach { sibling ->
                    val entries = tagDao.getEntries(sibling.id)
                    val sorted = entries.sortedWith(compareBy { reference[it.trackId] ?: Int.MAX_VALUE })
                    if (sorted != entries) tagDao.setPositions(sorted.mapIndexed { index, entry -> entry.id to index })
                }
            }
        }
    }

    override suspend fun getAllPlaylistOccurrenceKeys(tag: Tag, query: FilterQuery): Either<Throwable, List<PlaylistItemKey>> = read {
        val row = requireRow(tag)
        queries.rows(query.filter, query.scope, query.search, query.order, tagId = row.id)
            .map { PlaylistItemKey(tag.source.source, tag.id, it.trackId, it.position) }
    }

    override suspend fun getPlaylistOccurrenceKeysPage(tag: Tag, query: FilterQuery, offset: Int, limit: Int): Either<Throwable, List<PlaylistItemKey>> = read {
        val row = requireRow(tag)
        queries.rows(query.filter, query.scope, query.search, query.order, tagId = row.id, limit = limit, offset = offset)
            .map { PlaylistItemKey(tag.source.source, tag.id, it.trackId, it.position) }
    }

    override suspend fun getPlaylistQueryStats(tag: Tag, query: FilterQuery): Either<Throwable, PagingStats> = read {
        val rows = queries.rows(query.filter, query.scope, query.search, query.order, tagId = requireRow(tag).id)
        PagingStats(trackCount = rows.size.toLong(), durationSeconds = rows.sumOf { it.durationSeconds })
    }

    /** The list's entries, and the library's lists and playlists. */
    override suspend fun loadLibraryState(tag: Tag): Either<Throwable, LibraryState> = read {
        val row = requireRow(tag)
        LibraryState(
            trackCount = db.queryLong("SELECT COUNT(*) FROM tag_entries WHERE tag_id = ?", row.id),
            tagCount = db.queryLong("SELECT COUNT(*) FROM tags WHERE type = ?", TagType.Tag.name),
            playlistCount = db.queryLong("SELECT COUNT(*) FROM tags WHERE type = ?", TagType.Playlist.name),
        )
    }

    /** The source's source tracks and lists as stored now. */
    override suspend fun getStats(source: Source): Either<Throwable, ImportStats> = read {
        ImportStats(
            playlists = db.queryLong("SELECT COUNT(*) FROM tags WHERE source_id = ?", source.id).toInt(),
            tracks = db.queryLong("SELECT COUNT(*) FROM source_tracks WHERE source_id = ?", source.id).toInt(),
        )
    }

    /** Runs [block] while no other write of this repository runs. */
    override suspend fun <T> inWriteTransaction(block: suspend () -> T): T = writeLock.withLock { block() }

    // Reads and writes

    private suspend fun <T> read(block: () -> T): Either<Throwable, T> = db.io { Either.catch { block() } }

    private suspend fun <T> write(block: () -> T): Either<Throwable, T> = db.io { Either.catch { writeBlocking(block) } }

    private fun <T> writeBlocking(block: () -> T): T = db.transaction(block)

    private fun sources(): Map<Long, Source> =
        db.sourceInstanceDao.getAll().mapNotNull(SourceMapping::toSource).associateBy { it.id }

    /** Every list by row id. */
    private fun allTags(): Map<Long, Tag> {
        val sources = sources()
        return tagDao.getAll().mapNotNull { row ->
            sources[row.sourceId]?.let { row.id to LibraryMapping.toTag(row, it) }
        }.toMap()
    }

    private fun ranked(): List<Tag> {
        val uses = db.query("SELECT tag_id, COUNT(*) FROM tag_entries GROUP BY tag_id") { it.getLong(1) to it.getInt(2) }.toMap()
        return allTags().entries.sortedWith(compareByDescending<Map.Entry<Long, Tag>> { uses[it.key] ?: 0 }.thenBy { it.value.name.lowercase() })
            .map { it.value }
    }

    private fun findTag(source: Source, id: String): Tag? = tagDao.find(source.id, id)?.let { allTags()[it.id] }

    private fun rowOf(tag: Tag): TagEntity? = tagDao.find(tag.source.source.id, tag.id)

    private fun requireRow(tag: Tag): TagEntity = rowOf(tag) ?: throw NoSuchElementException("No list ${tag.id} at ${tag.source.source.type}")

    private fun tagsOf(trackIds: Collection<Long>): List<Tag> {
        val tags = allTags()
        return tagDao.getEntriesForTracks(trackIds).map { it.tagId }.distinct().mapNotNull { tags[it] }
    }

    /** The library's own source, made when there is none yet. */
    private fun librarySource(): Source =
        db.sourceInstanceDao.getByType(SourceType.Tangle.name).firstOrNull()?.let(SourceMapping::toSource)
            ?: Source.Tangle(
                db.sourceInstanceDao.insert(
                    SourceInstanceEntity(type = SourceType.Tangle.name, name = SourceType.Tangle.displayName, createdAt = System.currentTimeMillis()),
                ),
            )

    /** The library track that [trackId] is, or was merged into. */
    private fun libraryTrackId(trackId: Long): Long? {
        var row: TrackEntity? = trackDao.getById(trackId)
        val seen = HashSet<Long>()
        while (row?.mergedIntoId != null && seen.add(row.id)) row = trackDao.getById(row.mergedIntoId!!)
        return row?.id
    }

    private fun trackById(id: Long): Track2? = libraryTrackId(id)?.let { loadTracks(listOf(it))[it] }

    private fun tracksInOrder(ids: List<Long>): List<Track2> = loadTracks(ids).let { tracks -> ids.mapNotNull(tracks::get) }

    private fun loadTracks(ids: Collection<Long>): Map<Long, Track2> {
        if (ids.isEmpty()) return emptyMap()
        val rows = trackDao.getByIds(ids).filter { it.mergedIntoId == null }
        val merged = trackDao.getMergedInto(rows.map { it.id }).groupBy { it.mergedIntoId!! }
        val sourceTracks = trackDao.getSourceTracks(rows.map { it.id } + merged.values.flatten().map { it.id }).groupBy { it.trackId }
        val entries = tagDao.getEntriesForTracks(rows.map { it.id }).groupBy { it.trackId }
        val sources = sources()
        val tags = allTags()
        return rows.associate { row ->
            val parts = (listOf(row) + merged[row.id].orEmpty()).map { it to sourceTracks[it.id].orEmpty() }
            row.id to LibraryMapping.toTrack(row, parts, sources, entries[row.id].orEmpty(), tags)
        }
    }

    private fun merge(ids: List<Long>, keepId: Long): Track2 {
        val keep = libraryTrackId(keepId) ?: throw NoSuchElementException("No track $keepId")
        val others = ids.mapNotNull(::libraryTrackId).filter { it != keep }.distinct()
        // What was merged into the others now points straight at the kept track.
        val inner = trackDao.getMergedInto(others).map { it.id }
        trackDao.setMergedInto(others + inner, keep)
        tagDao.moveEntries(others, keep)
        return loadTracks(listOf(keep))[keep] ?: throw IllegalStateException("Merged track $keep is gone")
    }

    private fun append(row: TagEntity, entries: List<PlaylistEntryRef>) = insertAt(row, tagDao.getEntries(row.id), entries, Int.MAX_VALUE)

    /** Inserts [added] at [index] of [current] and numbers the list again. */
    private fun insertAt(row: TagEntity, current: List<TagEntryEntity>, added: List<PlaylistEntryRef>, index: Int) {
        if (added.isEmpty()) return
        val at = index.coerceIn(0, current.size)
        val now = System.currentTimeMillis()
        val newIds = added.map { ref ->
            tagDao.insertEntry(
                TagEntryEntity(
                    tagId = row.id,
                    trackId = libraryTrackId(ref.trackId) ?: throw NoSuchElementException("No track ${ref.trackId}"),
                    idAtSource = ref.trackIdAtSource?.ifEmpty { null },
                    playlistItemIdAtSource = ref.playlistItemIdAtSource,
                    addedAt = ref.addedAt?.toEpochMilliseconds() ?: now,
                ),
            )
        }
        val order = current.map { it.id }.toMutableList().apply { addAll(at, newIds) }
        tagDao.setPositions(order.mapIndexed { position, id -> id to position })
    }

    private fun renumber(tagId: Long) = tagDao.setPositions(tagDao.getEntries(tagId).mapIndexed { index, entry -> entry.id to index })

    /** The index in [entries] of the [duplicateIndex]-th occurrence of the track (with that id at its source, when given). */
    private fun occurrenceIndex(entries: List<TagEntryEntity>, trackId: Long, idAtSource: String?, duplicateIndex: Int): Int? {
        val matches = entries.withIndex().filter { (_, e) ->
            e.trackId == trackId && (idAtSource.isNullOrEmpty() || e.idAtSource.isNullOrEmpty() || e.idAtSource == idAtSource)
        }
        return (matches.getOrNull(duplicateIndex) ?: matches.lastOrNull())?.index
    }

    /** Tracks with a source of the kind [key] names ("Spotify", "OpenSubsonic:12", "Files"). */
    private fun sourceCondition(key: String): FilterNode {
        val normalized = SourceKeys.normalize(key)
        val ids = db.sourceInstanceDao.getAll().filter { row ->
            val source = SourceMapping.toSource(row) ?: return@filter false
            SourceKeys.keyOf(source) == normalized || (normalized == SourceKeys.FILES && source is Source.File) ||
                source.type.name == normalized
        }.map { it.id }
        val trackIds = trackDao.getSourceTracksForSourceIds(ids).mapNotNull { libraryTrackId(it.trackId) }.distinct()
        return com.velnoro.p3.domain.filtering.TrackIdFilter("trackId", trackIds)
    }

    private companion object {
        val TAG_TABLES = arrayOf(LibrarySchema.TAGS, LibrarySchema.TAG_ENTRIES, LibrarySchema.LINK_GROUPS, LibrarySchema.SOURCE_INSTANCES)
        val TRACK_TABLES = arrayOf(
            LibrarySchema.TRACKS, LibrarySchema.SOURCE_TRACKS, LibrarySchema.TAGS, LibrarySchema.TAG_ENTRIES,
            LibrarySchema.SOURCE_INSTANCES, LibrarySchema.LINK_GROUPS,
        )
        val FILE_TYPES = SourceType.entries.filter { it.isFile }.map { it.name }
    }
}

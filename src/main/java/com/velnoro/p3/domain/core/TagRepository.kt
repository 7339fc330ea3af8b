package com.velnoro.p3.domain.core

import arrow.core.Either
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.FilterPhase
import com.velnoro.p3.domain.filtering.FilterQuery
import kotlinx.coroutines.flow.Flow

/**
 * The library: its lists (tags and playlists), its tracks and the tracks' places in each list. A
 * failed read or write gives Left with its cause.
 */
interface TagRepository {
    /** Every list, most used first; it emits again whenever lists change. */
    val rankedTags: Flow<List<Tag>>

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("rankedTagsFlow")
    fun getRankedTags(): Flow<List<Tag>> = rankedTags

    suspend fun fetchTags(): Either<Throwable, List<Tag>>

    suspend fun getTags(): Either<Throwable, List<Tag>> = fetchTags()

    suspend fun loadTags(): Either<Throwable, List<Tag>> = fetchTags()

    suspend fun getTag(id: String, source: Source): Tag?

    fun observeTag(id: String, source: Source): Flow<Tag>

    suspend fun getTagsByLinkGroupId(groupId: String): List<Tag>

    /** The lists combined with [tag] (sharing its link group), [tag] included. */
    fun observeSiblingTags(tag: Tag): Flow<List<Tag>>

    suspend fun getAllTagsForSource(source: Source): Either<Throwable, List<Tag>>

    /** The lists of the tracks that [filter] finds; null takes every track. */
    suspend fun getAllTags(filter: FilterNode?): Either<Throwable, List<Tag>>

    suspend fun getTagsForTracksMatchingFilter(filter: FilterNode): Either<Throwable, List<Tag>> = getAllTags(filter)

    suspend fun getTagsForTracks(trackIds: List<Long>): Either<Throwable, List<Tag>>

    /** The lists that every one of the tracks is in. */
    suspend fun getCommonTagsForTracks(trackIds: List<Long>): Either<Throwable, List<Tag>>

    suspend fun getTagsQueryStats(filter: FilterNode): Either<Throwable, LibraryEntry>

    suspend fun hasAnyTags(): Boolean

    /** How many of the list's tracks are available. */
    suspend fun lookupTag(tag: Tag): Either<Throwable, TagAvailability>

    suspend fun createNewTag(
        name: String,
        correspondingTrackSources: List<Source>,
        tagType: TagType,
        targets: List<CreationTarget>,
    ): Either<Throwable, List<Tag>>

    suspend fun updateTag(tag: Tag): Either<Throwable, Unit>

    suspend fun updateTag(tagId: Long, label: String, detail: Tag): Either<Throwable, Unit>

    suspend fun markTagAsPendingDeletion(tag: Tag): Either<Throwable, Unit>

    suspend fun discardPendingCreation(tag: Tag): Either<Throwable, Unit>

    /** Undoes a pending deletion: the list is active again. */
    suspend fun restoreTag(tag: Tag): Either<Throwable, Unit>

    /** Combines the lists into one link group. */
    suspend fun linkTags(tags: List<Tag>): Either<Throwable, Unit>

    suspend fun unlinkTag(tag: Tag): Either<Throwable, Unit>

    suspend fun getTrackIdsByTags(tags: List<Tag>): Map<Tag, Set<Long>>

    suspend fun getTrackById(id: Long): Track2?

    fun observeTrackById(id: Long): Flow<Track2?>

    suspend fun getTracksByIds(ids: List<Long>): Map<Long, Track2>

    suspend fun getAllTracks(filter: FilterNode): Either<Throwable, List<Track2>>

    fun getAllTracksByTag(tag: Tag): Flow<List<Track2>>

    /** The tracks of [tag] together with the lists combined with it. */
    fun getAllTracksByEffectiveTag(tag: Tag): Flow<List<Track2>>

    fun observeLibraryFolders(source: Source): Flow<List<LibraryFolder>>

    suspend fun getAllTracksBySource(source: Source): Either<Throwable, List<Track2>>

    suspend fun getTracksPage(filter: FilterNode, limit: Int, offset: Int): Either<Throwable, List<Track2>>

    suspend fun getTrackCount(filter: FilterNode): Either<Throwable, Int>

    suspend fun hasAnyTracks(): Boolean

    suspend fun findTrackIdBySource(source: Source, idAtSource: String): Long?

    suspend fun getTrackAttributePresence(): TrackAttributePresence?

    suspend fun getAllTrackIdsForQuery(query: FilterQuery): Either<Throwable, List<Long>>

    suspend fun getTrackIdsPage(query: FilterQuery, limit: Int, offset: Int): Either<Throwable, List<Long>>

    suspend fun getTrackIdsForQueryPage(query: FilterQuery, limit: Int, offset: Int): Either<Throwable, List<Long>> =
        getTrackIdsPage(query, limit, offset)

    suspend fun searchTrackIds(query: String, phase: FilterPhase, categoryId: String?): List<Long>

    /** The ids of the tracks in [scope] that [node] keeps and whose text matches [query] in this [phase]. */
    suspend fun searchTrackIdsByPhase(query: String, phase: FilterPhase, node: FilterNode, scope: TrackVisibilityScope): List<Long>

    /** Merges the tracks into the one with [keepId] and gives the merged track. */
    suspend fun mergeTracks(ids: List<Long>, keepId: Long): Either<Throwable, Track2>

    /** Merges each group into its kept track, reporting (done, total); gives how many merges worked. */
    suspend fun mergeTracksBatch(groups: List<Pair<List<Long>, Long>>, onProgress: (Int, Int) -> Unit): Int

    suspend fun unmergeTrack(trackId: Long): Either<Throwable, Unit>

    suspend fun addTagToTrack(trackId: Long, idAtSource: String?, tag: Tag): Either<Throwable, Unit>

    suspend fun addOrRescopeTagBatch(trackId: Long, idsAtSource: List<String>, tag: Tag): Either<Throwable, Unit>

    /** Adds the entries to the list, after the entry ([afterTrackId], [afterIdAtSource]) when given, else at the end. */
    suspend fun addTagToEntries(entries: List<PlaylistEntryRef>, tag: Tag, afterTrackId: Long?, afterIdAtSource: String?): Either<Throwable, Unit>

    suspend fun tagEntries(entries: List<PlaylistEntryRef>, tag: Tag, afterTrackId: Long? = null, afterIdAtSource: String? = null): Either<Throwable, Unit> =
        addTagToEntries(entries, tag, afterTrackId, afterIdAtSource)

    suspend fun addPlaylistEntries(entries: List<PlaylistEntryRef>, tag: Tag): Either<Throwable, Unit> =
        addTagToEntries(entries, tag, null, null)

    suspend fun removeTagFromTrack(trackId: Long, tag: Tag, idAtSource: String): Either<Throwable, Unit>

    suspend fun removeTagFromTracks(trackIds: List<Long>, tag: Tag): Either<Throwable, Unit>

    /** Hides the tracks from the library's views, or shows them again. */
    suspend fun setTracksHidden(trackIds: Collection<Long>, hidden: Boolean): Either<Throwable, Unit>

    /** Removes the track from the list at the list's source too. */
    suspend fun removeTagFromTracksPermanently(trackId: Long, tag: Tag): Either<Throwable, Unit>

    /** Removes every occurrence of the track in the list. */
    suspend fun removeAllInstancesOfTag(trackId: Long, tag: Tag): Either<Throwable, Unit>

    suspend fun getPlaylistPositionsForTag(tag: Tag): List<PositionEntry>

    suspend fun insertTracks(entries: List<PlaylistEntryRef>, tag: Tag): Either<Throwable, Unit>

    /** Inserts the tracks at [position], after the anchor occurrence when one is given. */
    suspend fun insertTracks(
        trackIds: List<Long>,
        tag: Tag,
        anchorTrackId: Long?,
        anchorTrackIdAtSource: String?,
        position: Int,
    ): Either<Throwable, Unit>

    suspend fun removePlaylistEntryByPosition(playlistTag: Tag, trackId: Long, position: Int): Either<Throwable, Unit>

    /** Writes the list's whole order as given. */
    suspend fun replacePlaylistPositions(tag: Tag, source: Source, positions: List<PositionEntry>): Either<Throwable, Unit>

    suspend fun moveTracksInPlaylist(tag: Tag, moves: List<MovedEntry>): Either<Throwable, Unit>

    /** Gives the combined lists of [tag]'s link group one shared order. */
    suspend fun normalizeLinkedPlaylistOrder(tag: Tag)

    suspend fun getAllPlaylistOccurrenceKeys(tag: Tag, query: FilterQuery): Either<Throwable, List<PlaylistItemKey>>

    suspend fun getPlaylistOccurrenceKeysPage(tag: Tag, query: FilterQuery, offset: Int, limit: Int): Either<Throwable, List<PlaylistItemKey>>

    suspend fun getPlaylistQueryStats(tag: Tag, query: FilterQuery): Either<Throwable, PagingStats>

    suspend fun loadLibraryState(tag: Tag): Either<Throwable, LibraryState>

    /** What the last import of [source] brought in. */
    suspend fun getStats(source: Source): Either<Throwable, ImportStats>

    suspend fun <T> inWriteTransaction(block: suspend () -> T): T
}

/** How many of a list's tracks can be played here, of all its tracks. */
data class TagAvailability(val available: Int, val total: Int) {
    fun availableCount(): Int = available

    fun totalCount(): Int = total
}

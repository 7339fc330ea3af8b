package com.velnoro.p3.domain.combine

import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.merge.TrackFingerprints
import com.velnoro.p3.domain.merge.TrackSimilarityScorer
import com.velnoro.p3.platform.search.FoundPlatformTrack
import com.velnoro.p3.platform.search.PlatformSearch
import com.velnoro.p3.platform.search.SearchCoordinator
import com.velnoro.p3.platform.search.toSearchMatch
import com.velnoro.tangle.platform.PlatformSearchService
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** How many of a sync's tracks without an id at the source were found there, surely or not. */
data class TrackMatchCounts(val totalCount: Int, val matchedCount: Int, val partialMatchCount: Int, val ambiguousMatchCount: Int)

/**
 * Combined lists' missing tracks: for each list of a link group (one list on each of several
 * sources), each track that another list of the group holds and this one doesn't is looked for
 * at this list's source. A copy the library already has at that source is taken as it is; else
 * the source's service is searched, and the track found is taken when it is surely the same
 * (90 or more of 100), offered to check when it may be (60 or more), else not found. A track
 * taken becomes a source track of the library track (when found by search) and joins the list,
 * so the list's next sync adds it at the source.
 */
class CombineRepository(
    private val tags: TagRepository,
    private val search: PlatformSearch,
    private val platforms: PlatformSearchService,
    private val db: LibraryDatabase,
    private val scope: CoroutineScope,
) {
    private val states = MutableStateFlow<Map<MatchKey, CombineState>>(emptyMap())
    val matches: StateFlow<Map<MatchKey, CombineState>> = states.asStateFlow()

    private val progress = MutableStateFlow<Map<Long, CombineMatch>>(emptyMap())

    /** The groups whose tracks are still looked for. */
    val groupProgress: StateFlow<Map<Long, CombineMatch>> = progress.asStateFlow()

    private val syncing = MutableStateFlow<Map<Long, Boolean>>(emptyMap())
    val syncingGroups: StateFlow<Map<Long, Boolean>> = syncing.asStateFlow()

    private val groupOf = mutableMapOf<MatchKey, Long>()
    private val accepted = mutableSetOf<Long>()
    private val queue = Channel<Long>(Channel.UNLIMITED)
    private var started = false

    /** Starts looking for the tracks of the groups asked for, one group at a time. */
    fun start() {
        if (started) return
        started = true
        scope.launch { for (group in queue) matchGroup(group) }
    }

    /** Looks for the missing tracks of the group of the list [key] (a list's TagKeys key), if it is in one. */
    suspend fun ensureMatching(key: String) {
        tags.getRankedTags().first().firstOrNull { TagKeys.keyOf(it) == key }?.let { groupIdOf(it) }?.let { queue.trySend(it) }
    }

    /** Combines [tags]' lists into one group and looks for their missing tracks; answers the group. */
    suspend fun linkTags(tags: List<Tag>): Long {
        this.tags.linkTags(tags).onLeft { throw it }
        val key = TagKeys.keyOf(tags.first())
        val group = groupIdOf(this.tags.getRankedTags().first().first { TagKeys.keyOf(it) == key })!!
        queue.trySend(group)
        return group
    }

    /** Combines the lists [candidates] name (by their TagKeys keys). */
    suspend fun createLinkGroup(candidates: List<CombineListCandidate>): Long {
        val all = tags.getRankedTags().first()
        return linkTags(candidates.mapNotNull { c -> all.firstOrNull { TagKeys.keyOf(it) == c.id || TagKeys.childKey(it) == c.id } })
    }

    /** The progress of the group [key] names (its id, or a key ending in it) while it runs. */
    fun observeGroup(key: String): Flow<CombineMatch> {
        val group = key.substringAfterLast(':').toLongOrNull()
        return progress.mapNotNull { it[group] }
    }

    fun acceptLinkGroup(linkGroupId: Long) {
        accepted += linkGroupId
        refresh(linkGroupId)
    }

    /** Parts the group's lists again and forgets what was looked for. */
    suspend fun rejectLinkGroup(linkGroupId: Long) {
        listsOf(linkGroupId).forEach { tags.unlinkTag(it) }
        forgetGroup(linkGroupId)
    }

    /** Forgets what was looked for in the group [linkGroupId]. */
    fun forgetGroup(linkGroupId: Long) {
        val keys = groupOf.filterValues { it == linkGroupId }.keys
        states.update { it - keys }
        groupOf -= keys
        progress.update { it - linkGroupId }
    }

    /** The user confirms the track found. */
    suspend fun useMatch(key: MatchKey) {
        val state = states.value[key] ?: return
        take(state.copy(status = TrackMatchStatus.TO_ADD))
    }

    /** The track found is not it: look again without it. */
    suspend fun wrongMatch(key: MatchKey) {
        val state = states.value[key] ?: return
        lookFor(state.copy(rejected = state.rejected + listOfNotNull(state.foundTrack), foundTrack = null))
    }

    suspend fun notOnPlatform(key: MatchKey) {
        states.value[key]?.let { put(it.copy(status = TrackMatchStatus.NOT_ON_PLATFORM)) }
    }

    suspend fun retry(key: MatchKey) {
        states.value[key]?.let { lookFor(it) }
    }

    /** The user picked [track] for the track [key]. */
    suspend fun useTrack(key: MatchKey, track: FoundPlatformTrack) {
        val state = states.value[key] ?: return
        take(state.copy(foundTrack = track, status = TrackMatchStatus.TO_ADD, confidence = null))
    }

    /** Of the tracks [trackIds] at the source [libraryId], how many were found for sure, to check, or as another library track. */
    fun countTrackMatches(libraryId: Long, trackIds: List<Long>): TrackMatchCounts {
        val found = trackIds.mapNotNull { states.value[MatchKey(it, libraryId)]?.status }
        return TrackMatchCounts(
            trackIds.size,
            found.count { it.hasMatch },
            found.count { it == TrackMatchStatus.MATCH_CHECK },
            found.count { it == TrackMatchStatus.NEEDS_MERGE },
        )
    }

    private suspend fun matchGroup(group: Long) {
        val lists = listsOf(group)
        if (lists.size < 2) return
        val members = tags.getTrackIdsByTags(lists)
        val tracks = tags.getTracksByIds(members.values.flatten().distinct())
        val missing = lists.flatMap { list ->
            (tracks.keys - members[list].orEmpty()).map { trackId -> list to trackId }
                .filter { (_, trackId) -> MatchKey(trackId, list.source.source.id) !in states.value }
        }
        for ((list, trackId) in missing) {
            val key = MatchKey(trackId, list.source.source.id)
            groupOf[key] = group
            put(CombineState(key, list.source.source.type, list.id, TrackMatchStatus.QUEUED))
        }
        missing.forEach { (list, trackId) -> states.value[MatchKey(trackId, list.source.source.id)]?.let { lookFor(it, tracks[trackId]) } }
    }

    private suspend fun lookFor(state: CombineState, known: Track2? = null) {
        val track = known ?: tags.getTrackById(state.key.matchKey) ?: return
        val source = listFor(state)?.source?.source ?: return
        track.sources.firstOrNull { it.source.id == source.id }?.let {
            return take(state.copy(status = TrackMatchStatus.FOUND_KNOWN, known = true, matchedIds = setOf(it.idAtSource)))
        }
        if (source.type !in platforms.sourceTypes) {
            return put(state.copy(status = if (source.type.isFile) TrackMatchStatus.NOT_IN_FILES else TrackMatchStatus.NOT_ON_PLATFORM))
        }
        put(state.copy(status = TrackMatchStatus.SEARCHING))
        val query = (track.info.artists.take(1).map { it.name } + track.info.title).joinToString(" ")
        val wanted = TrackFingerprints.fingerprintOf(track)
        val found = runCatching { search.search(source.type, query) }.getOrElse {
            return put(state.copy(status = TrackMatchStatus.SEARCH_FAILED))
        }
        val best = found.filter { f -> state.rejected.none { it.idAtSource == f.idAtSource } }
            .map { it to (100 * TrackSimilarityScorer.score(wanted, fingerprintOf(it)).similarity()).roundToInt() }
            .maxByOrNull { it.second }
        when {
            best == null || best.second < CHECK -> put(state.copy(status = TrackMatchStatus.NOT_FOUND, foundTrack = null, confidence = best?.second))
            best.first.libraryTrackId != null && best.first.libraryTrackId != track.id ->
                put(state.copy(status = TrackMatchStatus.NEEDS_MERGE, foundTrack = best.first, confidence = best.second))
            best.second >= SURE -> take(state.copy(status = TrackMatchStatus.MATCH, foundTrack = best.first, confidence = best.second), source, track)
            else -> put(state.copy(status = TrackMatchStatus.MATCH_CHECK, foundTrack = best.first, confidence = best.second))
        }
    }

    /** Takes the track found (or the library's own copy): it becomes a source track of the library track and joins the list. */
    private suspend fun take(state: CombineState, at: Source? = null, known: Track2? = null) {
        val list = listFor(state) ?: return put(state)
        val source = at ?: list.source.source
        val found = state.foundTrack
        val idAtSource = if (found != null && !state.known) {
            val match = found.toSearchMatch() ?: return put(state.copy(status = TrackMatchStatus.SEARCH_FAILED))
            db.io { db.trackDao.insertSourceTrack(SearchCoordinator.sourceTrackOf(state.key.matchKey, source, match)) }
            found.idAtSource
        } else {
            state.matchedIds.firstOrNull() ?: (known ?: tags.getTrackById(state.key.matchKey))?.sources?.firstOrNull { it.source.id == source.id }?.idAtSource
        }
        tags.addTagToTrack(state.key.matchKey, idAtSource, list)
        put(state.copy(matchedIds = state.matchedIds + listOfNotNull(idAtSource)))
    }

    /** The list of the group that [state]'s track is looked for in. */
    private suspend fun listFor(state: CombineState): Tag? =
        groupOf[state.key]?.let { listsOf(it) }?.firstOrNull { it.id == state.tagId && it.source.source.id == state.key.sourceId }

    /** The group's id, which its lists carry as text. */
    suspend fun groupIdOf(list: Tag): Long? = list.linkGroupId?.toLongOrNull()

    /** The lists of the group [linkGroupId]. */
    suspend fun listsOf(linkGroupId: Long): List<Tag> =
        tags.getTagsByLinkGroupId(linkGroupId.toString())

    private fun put(state: CombineState) {
        states.update { it + (state.key to state) }
        groupOf[state.key]?.let(::refresh)
    }

    private fun refresh(group: Long) {
        val all = states.value.values.filter { groupOf[it.key] == group }
        val statuses = all.map { it.status }
        val match = CombineMatch(
            total = all.size,
            done = statuses.count { !it.isSearching },
            found = statuses.count { it.hasMatch },
            toReview = statuses.count { it == TrackMatchStatus.MATCH_CHECK || it == TrackMatchStatus.NEEDS_MERGE },
            notFound = statuses.count { it == TrackMatchStatus.NOT_FOUND || it == TrackMatchStatus.NOT_ON_PLATFORM || it == TrackMatchStatus.NOT_IN_FILES },
            failed = statuses.count { it == TrackMatchStatus.SEARCH_FAILED },
            pending = statuses.count { it.isSearching },
            offline = statuses.count { it == TrackMatchStatus.OFFLINE },
            platforms = all.map { it.sourceType }.distinct(),
            isLinked = group in accepted,
        )
        // A group shows its progress while tracks are still looked for; once none is, it is done.
        progress.update { if (match.running) it + (group to match) else it - group }
    }

    private fun fingerprintOf(found: FoundPlatformTrack) =
        TrackFingerprints.fingerprintOf(found.title.orEmpty(), listOfNotNull(found.artist), found.durationSeconds)

    private companion object {
        const val SURE = 90
        const val CHECK = 60
    }
}

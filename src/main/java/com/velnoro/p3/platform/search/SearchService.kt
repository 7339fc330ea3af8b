package com.velnoro.p3.platform.search

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.merge.TrackFingerprints
import com.velnoro.p3.domain.merge.TrackSimilarityScorer
import com.velnoro.p3.platform.matchcache.TrackMetadata
import com.velnoro.tangle.platform.PlatformSearchService
import com.velnoro.tangle.platform.SearchMatch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Search everywhere's search: asks each wanted service at once and, as each answers, sends all
 * that was found so far, the same track on several services as one result with a match for each.
 * A result the library already holds (one of its matches is a library source track) carries the
 * library track's id.
 */
class SearchService(
    private val platforms: PlatformSearchService,
    private val library: LibraryLookup,
) {
    /** The services it searches. */
    val sourceTypes: List<SourceType> get() = platforms.sourceTypes

    fun search(request: SearchRequest): Flow<List<SearchResult>> = channelFlow {
        val wanted = request.metadata.takeIf { it.title != null }
        val query = wanted?.let { (it.artists.take(1) + listOfNotNull(it.title)).joinToString(" ") } ?: request.query
        val results = mutableListOf<SearchResult>()
        val lock = Mutex()
        for (type in platforms.sourceTypes.filter { it in request.types }) {
            launch {
                val found = platforms.search(type, query).take(MAX_PER_SERVICE)
                lock.withLock {
                    found.forEach { match -> merge(results, match, wanted, query) }
                    for (i in results.indices) {
                        if (results[i].id == null) results[i] = results[i].copy(id = library.trackIdOf(results[i].matches.values)?.toString())
                    }
                    send(results.sortedByDescending { it.score })
                }
            }
        }
    }

    /** Adds [match] to the result of the same track, or as a new result. */
    private fun merge(results: MutableList<SearchResult>, match: SearchMatch, wanted: TrackMetadata?, query: String) {
        val print = fingerprintOf(match.info?.title, listOfNotNull(match.info?.artist), match.info?.durationSeconds)
        val same = results.indexOfFirst { r ->
            match.sourceType !in r.matches &&
                TrackSimilarityScorer.score(print, fingerprintOf(r.metadata.title, r.metadata.artists, r.metadata.durationSeconds)).similarity() >= SAME_TRACK
        }
        if (same >= 0) {
            val r = results[same]
            val metadata = r.metadata.copy(
                album = r.metadata.album ?: match.info?.album,
                durationSeconds = r.metadata.durationSeconds ?: match.info?.durationSeconds,
                albumCoverUrl = r.metadata.albumCoverUrl ?: match.info?.artworkUrl,
            )
            results[same] = r.copy(metadata = metadata, matches = r.matches + (match.sourceType to match))
        } else {
            val metadata = TrackMetadata(
                title = match.info?.title,
                artists = listOfNotNull(match.info?.artist),
                album = match.info?.album,
                durationSeconds = match.info?.durationSeconds,
                albumCoverUrl = match.info?.artworkUrl,
            )
            results += SearchResult(null, metadata, mapOf(match.sourceType to match), CandidateFilter.score(metadata, query, wanted))
        }
    }

    private fun fingerprintOf(title: String?, artists: List<String>, duration: Int?) =
        TrackFingerprints.fingerprintOf(title.orEmpty(), artists, duration)

    private companion object {
        const val MAX_PER_SERVICE = 10
        const val SAME_TRACK = 0.8
    }
}

/**
 * How a search result stands against what was searched: kept when it answers it, best first.
 */
object CandidateFilter {
    fun filter(results: List<SearchResult>, query: String, metadata: TrackMetadata): List<SearchResult> {
        val wanted = metadata.takeIf { it.title != null }
        return results.map { it.copy(score = score(it.metadata, query, wanted)) }
            .filter { it.score >= MIN_SCORE }
            .sortedByDescending { it.score }
    }

    /**
     * Against [wanted] when known: how alike the tracks are. Else the share of the query's words
     * found in the result's title, artists and album.
     */
    fun score(result: TrackMetadata, query: String, wanted: TrackMetadata?): Double {
        if (wanted != null) {
            val a = TrackFingerprints.fingerprintOf(wanted.title.orEmpty(), wanted.artists, wanted.durationSeconds)
            val b = TrackFingerprints.fingerprintOf(result.title.orEmpty(), result.artists, result.durationSeconds)
            return TrackSimilarityScorer.score(a, b).similarity()
        }
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return 0.0
        val text = (listOfNotNull(result.title, result.album) + result.artists).joinToString(" ").lowercase()
        return words.count { it in text }.toDouble() / words.size
    }

    private const val MIN_SCORE = 0.5
}

/** The library tracks that hold a service's tracks, looked up by the services' ids. */
class LibraryLookup(
    private val tags: TagRepository,
    private val sources: SourceRepository,
) {
    /** The library track that holds one of [matches]; null when none does. */
    suspend fun trackIdOf(matches: Collection<SearchMatch>): Long? = matches.firstNotNullOfOrNull { match ->
        sources.getByType(match.sourceType).firstNotNullOfOrNull { tags.findTrackIdBySource(it.source, SearchMatchFormat.idOf(match)) }
    }
}

/**
 * Saves search results to the library: a new track with what is known of it and, for each match,
 * a source track at the library's source of that service (made when there is none yet).
 */
class SearchCoordinator(
    private val db: LibraryDatabase,
    private val sources: SourceRepository,
    private val library: LibraryLookup,
) {
    /**
     * Saves [result], its match of [sourceType] at [source] when given; answers the library track,
     * an existing one when the library already holds the result.
     */
    suspend fun save(result: SearchResult, sourceType: SourceType? = null, source: Source? = null): Either<AddFailure, Long> {
        (result.id?.toLongOrNull() ?: library.trackIdOf(result.matches.values))?.let { return it.right() }
        val sourced = result.matches.values.mapNotNull { match ->
            val at = source?.takeIf { sourceType == match.sourceType && it.type == match.sourceType }
                ?: (match as? SearchMatch.OpenSubsonicMatch)?.source
                ?: sources.getOrCreate(match.sourceType).getOrNull()
            at?.let { match to it }
        }
        if (sourced.isEmpty()) return AddFailure.CouldNotAdd.left()
        val metadata = result.metadata
        return Either.catch {
            db.io {
                db.transaction {
                    val now = System.currentTimeMillis()
                    val trackId = db.trackDao.insert(
                        TrackEntity(
                            title = metadata.title.orEmpty(),
                            artists = metadata.artists.joinToString("\n"),
                            album = metadata.album,
                            releaseDate = metadata.releaseDate,
                            durationSeconds = metadata.durationSeconds,
                            imageUrl = metadata.albumCoverUrl,
                            addedAt = now,
                            updatedAt = now,
                        ),
                    )
                    sourced.forEach { (match, at) -> db.trackDao.insertSourceTrack(sourceTrackOf(trackId, at, match)) }
                    trackId
                }
            }
        }.mapLeft { AddFailure.CouldNotAdd }
    }

    companion object {
        /** The source track of [match] at [source], for the library track [trackId]. */
        fun sourceTrackOf(trackId: Long, source: Source, match: SearchMatch): SourceTrackEntity {
            val keys = listOfNotNull(
                SearchMatchFormat.urlOf(match)?.let { "url" to it },
                SearchMatchFormat.imageUrlOf(match)?.let { "artwork_url" to it },
            )
            return SourceTrackEntity(
                trackId = trackId,
                sourceId = source.id,
                idAtSource = SearchMatchFormat.idOf(match),
                title = match.info?.title,
                artists = match.info?.artist.orEmpty(),
                durationSeconds = match.info?.durationSeconds,
                metadata = JsonObject(keys.associate { (k, v) -> k to JsonPrimitive(v) }).toString(),
            )
        }
    }
}

/*
 * Turns pending capture rows into Track2 objects for the playback queue. loadTracks builds each
 * track straight from the row's stored candidates. refreshTrack re-checks the row's candidates
 * against the sources the track already has, and fills in provider matches that lack artwork
 * through searchFunction. It then plays the first source that the playback policy does not mark
 * UNAVAILABLE, and reports the chosen candidate through onResolved. Refresh results are cached
 * behind a mutex, so repeated refreshes of the same track return the stored result.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.playback.PlaybackEvents
import com.velnoro.p3.domain.playback.PlaybackMechanism
import com.velnoro.p3.playback.queue.TrackLoader
import com.velnoro.p3.ui.components.matching.MatchArtworks
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel
import com.velnoro.tangle.platform.SearchMatch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

class PlaybackTrackResolver(
    input: List<PendingCaptureListItemUiModel>,
    private val searchFunction: suspend (SearchMatch.BandcampMatch) -> SearchMatch.BandcampMatch,
    private val onResolved: (PendingCaptureListItemUiModel, CapturePlatformSearchCandidate) -> Unit = { _, _ -> },
    private val playbackPolicy: PlaybackEvents = PlaybackEvents.create(),
) : TrackLoader {
    // Both maps are keyed by stableTrackId; if two rows share an id, the later row wins, while
    // trackIds keeps every entry in input order.
    private val tracksById = input.associateBy { it.stableTrackId }
    private val candidatesById = input.associate { it.stableTrackId to AccountSession.candidatesOf(it) }
    val trackIds: List<Long> = input.map { it.stableTrackId }
    private val resolutionMutex = Mutex()
    // Keyed by AccountSession.keyOf strings and read or written only while holding
    // resolutionMutex.
    private val resolvedCache = mutableMapOf<String, Track2>()

    override val isReady: Boolean = false

    // Ids with no row, or whose row yields no track source, are left out of the map rather than
    // mapped to null.
    override suspend fun loadTracks(trackIds: List<Long>): Map<Long, Track2> {
        return trackIds.mapNotNull { id ->
            val row = tracksById[id] ?: return@mapNotNull null
            row.resolveTrack()?.let { id to it }
        }.toMap()
    }

    fun resolveCandidate(
        row: PendingCaptureListItemUiModel,
        candidate: CapturePlatformSearchCandidate,
    ): Track2? {
        // A candidate with no key is rejected before any match lookup.
        AccountSession.candidateKeyOf(candidate) ?: return null
        return row.resolveTrack(listOf(candidate))
    }

    override suspend fun refreshTrack(track: Track2): Track2 {
        val cacheKey = AccountSession.keyOf(track)
        // The lock covers only the cache read, so two concurrent refreshes of one track can both
        // resolve it, and the later write replaces the earlier one.
        resolutionMutex.withLock {
            resolvedCache[cacheKey]
        }?.let { return it }

        val row = tracksById[track.id] ?: return track
        // Joins the stored candidates with the row's platform candidates, and distinct drops any
        // candidate that appears in both.
        val rowCandidates = (candidatesById[row.stableTrackId].orEmpty() + row.platformCandidates).distinct()
        val resolvedCandidates = rowCandidates.mapNotNull { candidate ->
            val baseMatch = MatchArtworks.matchOf(candidate) ?: return@mapNotNull null
            val source = MatchArtworks.trackSourceOf(baseMatch) ?: return@mapNotNull null
            // Skips candidates whose source is not already on the track, so a refresh can narrow
            // the track's sources but never add new ones.
            if (track.sources.none { AccountSession.isSameSource(it, source) }) {
                return@mapNotNull null
            }

            ResolvedCandidate(
                candidate = candidate,
                baseMatch = baseMatch,
                source = source,
                match = enrichMatch(baseMatch),
            )
        }

        val eligibleSources = resolvedCandidates.mapNotNull { resolved ->
            MatchArtworks.enrichedSourceOf(resolved.match, resolved.baseMatch)
        }
        // The policy sees only the enriched sources, and the pick follows the order of the
        // policy's output.
        val playableSource = playbackPolicy.playbackSourcesOf(track.copy(sources = eligibleSources))
            .firstOrNull { it.mechanism != PlaybackMechanism.UNAVAILABLE }
            ?.source
        // Maps the chosen source back to its candidate so the enriched match and the candidate can
        // be used below.
        val resolvedAuthoritative = playableSource
            ?.let { source -> resolvedCandidates.firstOrNull { AccountSession.isSameSource(it.source, source) } }

        val resolved = if (playableSource != null && resolvedAuthoritative != null) {
            onResolved(row, resolvedAuthoritative.candidate)
            MatchArtworks.applyMatch(
                track.copy(sources = listOf(playableSource)),
                resolvedAuthoritative.match,
            )
        } else {
            // An unplayable result is cached as well, so later refreshes return the empty-source
            // track without searching again.
            track.copy(sources = emptyList())
        }
        resolutionMutex.withLock {
            resolvedCache[cacheKey] = resolved
            // Also stored under the resolved track's key, so refreshing the returned track hits
            // the cache.
            resolvedCache[AccountSession.keyOf(resolved)] = resolved
        }
        return resolved
    }

    private fun PendingCaptureListItemUiModel.resolveTrack(): Track2? {
        val candidates = candidatesById[stableTrackId].orEmpty()
        return resolveTrack(candidates)
    }

    private fun PendingCaptureListItemUiModel.resolveTrack(
        candidates: List<CapturePlatformSearchCandidate>,
    ): Track2? {
        // For three candidates where one has no match, only the other two supply sources, and the
        // first of those supplies the metadata.
        val resolved = candidates.mapNotNull { candidate ->
            MatchArtworks.matchOf(candidate)?.let { candidate to it }
        }
        val sources = resolved.mapNotNull { (_, match) ->
            MatchArtworks.trackSourceOf(match)
        }
        if (sources.isEmpty()) return null

        val resolvedTrack = MatchArtworks.displayKey(
            title = title,
            artists = listOf(artist),
            thumbnailUrl = thumbnailUrl,
        ).copy(
            id = stableTrackId,
            sources = sources,
        )

        return resolved.firstOrNull()
            ?.let { (_, match) -> MatchArtworks.applyMatch(resolvedTrack, match) }
            ?: resolvedTrack
    }

    // Runs the search function only when the provider match lacks details; failures keep the original match.
    private suspend fun enrichMatch(match: SearchMatch): SearchMatch {
        val providerSearch = match as? SearchMatch.BandcampMatch ?: return match
        if (!providerSearch.details?.artworkUrl.isNullOrBlank()) return providerSearch
        return try {
            searchFunction(providerSearch)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            providerSearch
        }
    }

    // Keeps the unenriched match for source lookups apart from the enriched match used by
    // applyMatch.
    private class ResolvedCandidate(
        val candidate: CapturePlatformSearchCandidate,
        val baseMatch: SearchMatch,
        val source: TrackSource,
        val match: SearchMatch,
    )
}

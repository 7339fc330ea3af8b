/*
 * Routes search matches and capture candidates to playback by turning each into a Track2 plus
 * TrackSource and passing them to the PlayerViewModel or ExternalPlaybackLauncher. Bandcamp
 * matches missing a URL, artwork or details are first registered as pending playback. They are
 * then enriched on coroutineScope and resubmitted through addResolved, which either clears the
 * pending entry or calls addIfMissing. Failed enrichment falls back to the unenriched match, so
 * the second pass still runs. Callbacks and launches after background work are switched to
 * Dispatchers.Main.immediate wherever the code wraps them in withContext.
 */
package com.velnoro.p3.ui.components.matching

import arrow.core.Either
import arrow.core.left
import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.domain.core.ExternalPlaybackLauncher
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.player.ui.components.SearchController
import com.velnoro.tangle.platform.PlatformSearchService
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.p3.platform.search.AddFailure
import com.velnoro.p3.platform.search.FoundPlatformTrack
import com.velnoro.p3.platform.search.TrackMatcher
import com.velnoro.p3.platform.search.toSearchMatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Unless a scope is passed, background work runs in a new Default-dispatcher scope that nothing in
 * this class cancels.
 */
class TrackMatchHandler(
    private val trackRepository: TagRepository,
    val library: SearchController,
    private val playlistManager: PlayerViewModel,
    private val searchService: PlatformSearchService,
    private val trackMatcher: TrackMatcher,
    val detailsLibrary: SearchController,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) {
    fun addIfMissing(track: Track2, genericSource: TrackSource, onSuccess: (Track2, TrackSource) -> Unit) {
        // onSuccess runs only when playFromSource returns false; a true result ends the call with
        // no callback.
        if (!playlistManager.playFromSource(track, genericSource)) {
            onSuccess(track, genericSource)
        }
    }

    fun handleMatch(match: SearchMatch, feedbackSink: FeedbackSink? = null) {
        // A Bandcamp match without a URL yet is enriched in the background and opened only if
        // enrichment yields a URL; otherwise nothing opens and feedbackSink is not used.
        if (match is SearchMatch.BandcampMatch && match.bandcampUrl() == null) {
            coroutineScope.launch {
                resolveMatchInfo(match)
                    .bandcampUrl()?.let { url ->
                        withContext(Dispatchers.Main.immediate) {
                            ExternalPlaybackLauncher.openUrl(url)
                        }
                    }
            }
            return
        }

        // Matches that map to no TrackSource are dropped without feedback.
        val source = match.toTrackSource() ?: return
        ExternalPlaybackLauncher.tryLaunch(source = source, feedbackSink = feedbackSink)
    }

    fun resolveAndAdd(
        track: Track2,
        match: SearchMatch,
        onComplete: (Either<AddFailure, Unit>) -> Unit
    ) {
        coroutineScope.launch {
            // Any exception from findMatch becomes AddFailure.CouldNotAdd, so onComplete gets a
            // value rather than an exception, delivered on the main dispatcher.
            val result = try { trackMatcher.findMatch(track.id, match) } catch (e: Exception) { AddFailure.CouldNotAdd.left() }
            withContext(Dispatchers.Main.immediate) { onComplete(result) }
        }
    }

    fun addWithFallback(
        track: Track2,
        match: SearchMatch,
        onSuccess: (Track2, TrackSource) -> Unit
    ) {
        // A Bandcamp match with missing or blank artwork gets a pending entry at once, then a
        // second pass with the enriched match. For example, a match whose details lack artworkUrl
        // shows as pending first, then is added with whatever artwork enrichment returns.
        if (match is SearchMatch.BandcampMatch && match.details?.artworkUrl.isNullOrBlank()) {
            addTrack(track.withArtwork(match), match)
            coroutineScope.launch {
                addResolved(track, match, resolveMatchInfo(match), onSuccess)
            }
            return
        }
        // Other matches need no enrichment, so the same match serves as both original and
        // resolved, synchronously on the caller's thread.
        addResolved(track, match, match, onSuccess)
    }

    private fun addResolved(
        track: Track2,
        original: SearchMatch,
        resolved: SearchMatch,
        onSuccess: (Track2, TrackSource) -> Unit
    ) {
        // withVideoFallback also receives the unenriched match; a null source means no playable
        // source, so the pending entry set by addTrack is cleared by track id.
        val source = resolved.withVideoFallback(original)
        if (source == null) {
            playlistManager.clearPendingPlayback(track.id)
            return
        }
        addIfMissing(track.withArtwork(resolved), source, onSuccess)
    }

    suspend fun resolveMatch(match: SearchMatch.BandcampMatch): SearchMatch.BandcampMatch {
        return resolveMatchInfo(match)
    }

    // Falls back to the given match when enrichment fails; cancellation still propagates.
    private suspend fun resolveMatchInfo(match: SearchMatch.BandcampMatch): SearchMatch.BandcampMatch = try {
        searchService.enrich(match)
    } catch (exception: CancellationException) {
        throw exception
    } catch (e: Exception) {
        match
    }

    fun handleCandidate(candidate: CapturePlatformSearchCandidate, feedbackSink: FeedbackSink?) {
        val match = candidate.toSearchMatch() ?: return
        // The success callback tries the launcher first and opens the candidate's trimmed URL only
        // when that launch fails and the URL is non-blank.
        val openUrl = { track: Track2, source: TrackSource ->
            if (!ExternalPlaybackLauncher.tryLaunch(source, feedbackSink) && !candidate.url.isNullOrBlank()) {
                ExternalPlaybackLauncher.openUrl(candidate.url!!.trim())
            }
        }
        if (match is SearchMatch.BandcampMatch) {
            coroutineScope.launch {
                withContext(Dispatchers.Main.immediate) {
                    // Artwork prefers the match's own and falls back to the candidate's; the
                    // pending entry is set on the main dispatcher before enrichment starts.
                    addTrack(trackOf(candidate.title, candidate.artists, match.artworkOf() ?: candidate.artworkUrl), match)
                }
                val enriched = resolveMatchInfo(match)
                val track = trackOf(candidate.title, candidate.artists, enriched.artworkOf() ?: candidate.artworkUrl)
                withContext(Dispatchers.Main.immediate) {
                    addResolved(track, match, enriched, openUrl)
                }
            }
        } else {
            addWithFallback(trackOf(candidate.title, candidate.artists, match.artworkOf() ?: candidate.artworkUrl), match, openUrl)
        }
    }

    fun handleMatchInfo(info: SearchMatch.BandcampMatch) {
        // Title prefers info over details and ends in an empty string; a missing artist yields an
        // empty artist list through listOfNotNull.
        val titleFromInfo = info.info?.title ?: info.details?.title ?: ""
        val artistFromInfo = info.info?.artist ?: info.details?.artist
        addTrack(
            track = trackOf(
                title = titleFromInfo,
                artists = listOfNotNull(artistFromInfo),
                coverArtPath = info.artworkOf()
            ),
            match = info
        )
        coroutineScope.launch {
            val enriched = resolveMatchInfo(info)
            val title = enriched.info?.title ?: enriched.details?.title ?: ""
            val artist = enriched.info?.artist ?: enriched.details?.artist
            val track = trackOf(
                title = title,
                artists = listOfNotNull(artist),
                coverArtPath = enriched.artworkOf()
            )
            withContext(Dispatchers.Main.immediate) {
                // Here success opens the enriched Bandcamp URL, if any, rather than launching the
                // source.
                addResolved(track, info, enriched) { _, _ ->
                    enriched.bandcampUrl()?.let { ExternalPlaybackLauncher.openUrl(it) }
                }
            }
        }
    }

    fun handleSearchResult(
        match: SearchMatch,
        title: String,
        artists: List<String>,
        artworkPath: String?
    ) {
        // Bandcamp results ignore the given title, artists and artworkPath and take them from the
        // match itself.
        if (match is SearchMatch.BandcampMatch) {
            handleMatchInfo(match)
            return
        }
        addWithFallback(
            track = trackOf(title, artists, artworkPath ?: match.artworkOf()),
            match = match
        ) { _, source ->
            ExternalPlaybackLauncher.tryLaunch(source)
        }
    }

    private fun addTrack(track: Track2, match: SearchMatch) {
        // No pending entry is set when the match has no TrackSource.
        match.toTrackSource()?.let {
            playlistManager.setPendingPlayback(track, it)
        }
    }

    fun addTrackById(trackId: Long) {
        coroutineScope.launch {
            // Unknown ids are ignored; the lookup runs on coroutineScope rather than the caller's
            // thread.
            trackRepository.getTrackById(trackId)?.let { playlistManager.playTrack(it) }
        }
    }

    fun openTrackUrl(track: FoundPlatformTrack) {
        // A non-blank metadata entry keyed url wins; otherwise the URL comes from the source
        // derived from the track, and if neither exists nothing opens.
        val directUrl = track.metadata
            .firstOrNull { it.key == "url" }
            ?.value
            ?.takeIf { it.isNotBlank() }
        val url = directUrl ?: track.toSearchMatch()?.toTrackSource()?.getMetadataWithKey("url") ?: return
        ExternalPlaybackLauncher.openUrl(url)
    }

    fun flush() {
        playlistManager.stop()
    }

    fun handleCandidateDirect(candidate: CapturePlatformSearchCandidate) {
        // The qualified name targets the package-level handleCandidate, not this class's
        // two-argument member of the same name.
        com.velnoro.p3.ui.components.matching.handleCandidate(candidate)
    }
}

package com.velnoro.p3.domain.capture

import arrow.core.Either
import arrow.core.left
import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.data.room.daos.TrackCaptureProvenanceRow
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.platform.matchcache.TrackMetadata
import com.velnoro.p3.platform.search.AddFailure
import com.velnoro.p3.platform.search.SearchCoordinator
import com.velnoro.p3.platform.search.SearchMatchFormat
import com.velnoro.p3.platform.search.SearchRequest
import com.velnoro.p3.platform.search.SearchResult
import com.velnoro.p3.platform.search.SearchService
import com.velnoro.p3.platform.search.permalink.PermalinkResolver
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * The captures of this run: each is read and searched for on the services as it is recorded, and
 * stays until it is saved to the library, dismissed or the program quits.
 */
class CaptureRecorder(
    private val search: SearchService,
    private val permalinks: PermalinkResolver,
) {
    private val captures = MutableStateFlow<List<PendingCapture>>(emptyList())

    /** The captures not yet saved, newest first; of [provider] only, when given. */
    fun observePendingCaptures(provider: String?): Flow<List<PendingCapture>> = captures.map { all ->
        all.filter { it.status !is CaptureStatus.Resolved && (provider == null || it.provider == provider) }.sortedByDescending { it.createdAtMs }
    }

    fun get(id: String): PendingCapture? = captures.value.firstOrNull { it.pendingCaptureId == id }

    /** Records [text] (a track's name, such as "Artist - Title", or a link) and searches for it. */
    suspend fun record(text: String, provider: String? = null): PendingCapture {
        val capture = PendingCapture(
            pendingCaptureId = UUID.randomUUID().toString(),
            provider = provider,
            rawText = text.trim(),
            sourceUrl = text.trim().takeIf { it.startsWith("http", ignoreCase = true) },
        )
        captures.update { it + capture }
        searchFor(capture)
        return get(capture.pendingCaptureId) ?: capture
    }

    /** Searches again for the capture [id]; fails when there is no such capture. */
    suspend fun retry(id: String): Result<Unit> = runCatching {
        val capture = get(id) ?: error("No capture $id")
        searchFor(capture.copy(isRetry = true, status = CaptureStatus.Pending))
    }

    fun dismiss(id: String) = captures.update { all -> all.filterNot { it.pendingCaptureId == id } }

    internal fun update(id: String, change: (PendingCapture) -> PendingCapture) =
        captures.update { all -> all.map { if (it.pendingCaptureId == id) change(it) else it } }

    private suspend fun searchFor(capture: PendingCapture) {
        val text = capture.rawText.orEmpty()
        val metadata = if (capture.sourceUrl != null) {
            permalinks.resolve(text)?.metadata ?: TrackMetadata()
        } else {
            val parts = text.split(" - ", " – ", limit = 2).map { it.trim() }
            if (parts.size == 2) TrackMetadata(parts[1], listOf(parts[0])) else TrackMetadata(text)
        }
        update(capture.pendingCaptureId) {
            capture.copy(title = metadata.title.orEmpty(), artist = metadata.artists.joinToString(", "), phase = CaptureProgressPhase.SEARCHING)
        }
        val types = SourceType.all().toSet()
        val results = runCatching { search.search(SearchRequest(metadata, text, types)).lastOrNull().orEmpty() }
        update(capture.pendingCaptureId) { current ->
            val found = results.getOrNull()
            if (found == null) {
                current.copy(status = CaptureStatus.Failed(results.exceptionOrNull()?.message), phase = CaptureProgressPhase.PARSED, isRetry = false)
            } else {
                val candidates = found.flatMap { r -> r.matches.map { (type, match) -> candidateOf(type, match, r) } }
                current.copy(
                    phase = CaptureProgressPhase.SELECTABLE,
                    isRetry = false,
                    candidates = candidates,
                    searchedPlatforms = search.sourceTypes.filter { it in types }.map { it.name },
                    confidence = candidates.maxOfOrNull { it.score },
                )
            }
        }
    }

    private fun candidateOf(type: SourceType, match: com.velnoro.tangle.platform.SearchMatch, result: SearchResult) =
        CapturePlatformSearchCandidate(
            platform = type.name,
            idAtSource = SearchMatchFormat.idOf(match),
            title = match.info?.title ?: result.metadata.title,
            artists = listOfNotNull(match.info?.artist).ifEmpty { result.metadata.artists },
            url = SearchMatchFormat.urlOf(match),
            artworkUrl = SearchMatchFormat.imageUrlOf(match),
            score = result.score,
        )
}

/** The capture that Search everywhere is choosing a track for, if any. */
class CaptureQueue {
    private val pending = MutableStateFlow<String?>(null)
    val pendingCaptureId: StateFlow<String?> = pending.asStateFlow()

    fun select(captureId: String?) {
        pending.value = captureId
    }

    /** The capture was resolved: nothing is chosen for any more. */
    fun consume() {
        pending.value = null
    }
}

/** Saves a capture to the library as one of the search's results, noting where it came from. */
class CaptureSearchService(
    private val recorder: CaptureRecorder,
    private val coordinator: SearchCoordinator,
    private val trackDao: TrackDao,
) {
    suspend fun resolveCapture(captureId: String, result: SearchResult): Either<AddFailure, Long> {
        val capture = recorder.get(captureId) ?: return AddFailure.CouldNotAdd.left()
        return coordinator.save(result).onRight { trackId ->
            trackDao.insertCaptureProvenance(
                TrackCaptureProvenanceRow(trackId, capture.provider ?: "unknown", capture.sourceUrl, capture.handle, capture.createdAtMs),
            )
            recorder.update(captureId) { it.copy(status = CaptureStatus.Resolved(trackId)) }
        }
    }
}

/** The links of a capture's candidates. */
object CaptureLinks {
    /** The candidate's own page at its service; null when it has none. */
    fun directUrl(candidate: CapturePlatformSearchCandidate): String? = candidate.url?.trim()?.takeIf { it.isNotEmpty() }
}

/*
 * Runs the universal search screen and publishes its progress as a StateFlow of SearchState.
 * search() starts one coroutine per query. That coroutine may swap a permalink for its resolved
 * metadata, then streams result batches and marks the ones already in the library. It filters and
 * caps each batch and ends in Results or Empty. saveResult() marks a result as saved straight
 * away, then either resolves a pending capture or saves through the coordinator, and reports back
 * through callbacks. savedIds is shared by both paths and is copied into every state that carries
 * results; a new search cancels the previous job.
 */
package com.velnoro.p3.ui.screens.universalsearch

import arrow.core.Either
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.capture.CaptureQueue
import com.velnoro.p3.domain.capture.CaptureSearchService
import com.velnoro.p3.domain.core.LibraryRepository
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.ContainsNode
import com.velnoro.p3.domain.filtering.LogicalOperator
import com.velnoro.p3.domain.library.LibraryMatcher
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.matchcache.TrackMetadata
import com.velnoro.p3.platform.search.CandidateFilter
import com.velnoro.p3.platform.search.SearchCoordinator
import com.velnoro.p3.platform.search.SearchRequest
import com.velnoro.p3.platform.search.SearchResult
import com.velnoro.p3.platform.search.SearchService
import com.velnoro.p3.platform.search.permalink.PermalinkLookup
import com.velnoro.p3.platform.search.permalink.PermalinkResolver
import com.velnoro.p3.ui.screens.preview.SearchMatchSources
import com.velnoro.p3.ui.screens.preview.SearchState
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UniversalSearchViewModel(
    private val searchService: SearchService,
    private val searchCoordinator: SearchCoordinator,
    private val trackRepository: TagRepository,
    private val libraryRepository: LibraryRepository,
    private val analytics: AnalyticsTracker,
    private val logger: AppLogger,
    private val captureRepository: CaptureQueue,
    private val captureDetector: CaptureSearchService?,
    private val permalinkResolver: PermalinkResolver?,
) {

    /**
     * Cache keys of results that are already in the library or that the user has saved. It is a
     * concurrent set because the search coroutine and saveResult callers both write to it. It is
     * cleared at the start of every search.
     */
    private val savedIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * rawQuery and metadata hold the current search inputs. Inside the job they are replaced with
     * the resolved permalink values, and filterCandidates reads them for every batch.
     */
    private var rawQuery: String = ""
    private var metadata: TrackMetadata = TrackMetadata()
    private val _state = MutableStateFlow<SearchState>(SearchState.Idle)
    val state: StateFlow<SearchState> = _state.asStateFlow()

    /**
     * The SupervisorJob keeps a failing save coroutine from cancelling the scope or a search that
     * is running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var searchJob: Job? = null

    private val allSourceTypes = SourceType.all().toSet()

    /**
     * Cancels any running search and resets to Idle. savedIds is left as it is; the next search
     * clears it.
     */
    fun clearSearch() {
        searchJob?.cancel()
        searchJob = null
        _state.value = SearchState.Idle
    }

    fun search(
        metadata: TrackMetadata = TrackMetadata(),
        query: String = "",
        types: Set<SourceType> = allSourceTypes,
    ) {
        // Returns early only when there is no usable title, no artists and a blank query. For
        // example, title "  " with no artists and query "" leaves the current job and state
        // untouched.
        val hasMetadata = metadata.title?.isNotBlank() == true || metadata.artists.isNotEmpty()
        if (!hasMetadata && query.isBlank()) return

        searchJob?.cancel()
        rawQuery = query
        this.metadata = metadata

        searchJob = scope.launch {
            // The set is cleared inside the job, so saved marks from the previous query are gone
            // before the first Searching state appears.
            savedIds.clear()
            _state.emit(SearchState.Searching(emptyList(), emptySet()))
            analytics.track(
                "universal_search.started",
                mapOf(
                    "has_metadata" to hasMetadata,
                    "has_raw_query" to query.isNotBlank(),
                    "wanted_platforms" to types.joinToString(",") { it.name },
                ),
            )

            try {
                // A raw-URL query is searched by the URL's resolved metadata
                // instead of verbatim. A permalink that cannot be resolved ends
                // the search empty, so the raw URL is never searched.
                val permalink = PermalinkLookup.parse(query)
                // The resolver is asked about every query, not only permalinks. Any non-null
                // answer replaces the query and metadata below.
                val resolved = permalinkResolver?.resolve(query)
                if (permalink != null && permalinkResolver != null && resolved == null) {
                    logger.w("UniversalSearchQueryController") { "Track permalink did not resolve; not searching the raw URL (${permalink.url})" }
                    _state.emit(SearchState.Empty)
                    return@launch
                }
                // If the resolved query is blank, the original text is kept. For example, a
                // resolved "" falls back to the query as typed.
                val searchQuery = resolved?.query?.takeIf { it.isNotBlank() } ?: query
                val effectiveMetadata = resolved?.metadata ?: metadata
                rawQuery = searchQuery
                this@UniversalSearchViewModel.metadata = effectiveMetadata

                val request = SearchRequest(effectiveMetadata, searchQuery, types, resolved)
                // Each batch replaces the shown results instead of being appended to them. A batch
                // that filters down to nothing emits an empty list, which clears earlier results.
                searchService.search(request).collect { batch ->
                    resolveTracks(batch)
                    val filtered = filterCandidates(batch)
                    if (filtered.isNotEmpty()) {
                        _state.emit(SearchState.Searching(filtered, savedIds.toSet()))
                    } else {
                        _state.emit(SearchState.Searching(emptyList(), savedIds.toSet()))
                    }
                }
                // The final state is taken from the last Searching state: Results if it held
                // anything, otherwise Empty.
                val current = _state.value
                val currentResults = (current as? SearchState.Searching)?.results ?: emptyList()
                if (currentResults.isNotEmpty()) {
                    _state.emit(SearchState.Results(currentResults, savedIds.toSet()))
                } else {
                    _state.emit(SearchState.Empty)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On any other failure, results already shown are kept as Results; only when none
                // were shown does the state become Empty.
                logger.e("UniversalSearchQueryController", e) { "Search everywhere failed" }
                val current = _state.value
                val currentResults = (current as? SearchState.Searching)?.results ?: emptyList()
                if (currentResults.isNotEmpty()) {
                    _state.emit(SearchState.Results(currentResults, savedIds.toSet()))
                } else {
                    _state.emit(SearchState.Empty)
                }
            }
        }
    }

    fun saveResult(
        result: SearchResult,
        source: Source?,
        onSuccess: (Long) -> Unit,
        onFailure: () -> Unit,
    ) {
        // The key is added and the state updated before the coroutine starts, so the result shows
        // as saved at once. The key is not removed if the save fails.
        savedIds.add(SearchMatchSources.cacheKey(result))
        updateState()
        scope.launch {
            analytics.track(
                "universal_search.save.started",
                mapOf(
                    "tangle_id" to (result.id ?: ""),
                    "platforms" to result.matches.keys.joinToString(",") { it.name },
                ),
            )
            // With a pending capture and a detector, the result resolves that capture instead of
            // being saved directly. The queue is consumed only when resolution succeeds (Right).
            val captureId = captureRepository.pendingCaptureId.value
            val saveResult = if (captureId != null && captureDetector != null) {
                val resolved = captureDetector.resolveCapture(captureId, result)
                if (resolved is Either.Right) {
                    captureRepository.consume()
                }
                resolved
            } else {
                searchCoordinator.save(result, sourceType = source?.type, source = source)
            }
            // onSuccess and onFailure run on the Dispatchers.Default coroutine, not on the
            // caller's thread.
            saveResult.fold(
                ifLeft = {
                    onFailure()
                    logger.w("UniversalSearchQueryController") { "Failed to save search result (tangleId=${result.id}, platforms=${result.matches.keys}, captureId=${captureId ?: "-"})" }
                    analytics.track(
                        "universal_search.save.failed",
                        mapOf("tangle_id" to (result.id ?: "")),
                    )
                },
                ifRight = { tagId ->
                    onSuccess(tagId)
                    analytics.track(
                        "universal_search.save.succeeded",
                        mapOf(
                            "tangle_id" to (result.id ?: ""),
                            "platforms" to result.matches.keys.joinToString(",") { it.name },
                            "capture_resolve" to (captureId != null).toString(),
                        ),
                    )
                },
            )
        }
    }

    /**
     * CandidateFilter is applied using the current rawQuery and metadata, then at most MAX_RESULTS
     * are kept.
     */
    private fun filterCandidates(results: List<SearchResult>): List<SearchResult> =
        CandidateFilter.filter(results, rawQuery, metadata).take(MAX_RESULTS)

    /**
     * Marks every result that already matches the library by adding its cache key to savedIds.
     * Results already in the set are skipped. A result counts if any platform match has a
     * non-blank value whose track is found under that platform's library source. Otherwise it
     * falls back to a title and artist check.
     */
    private suspend fun resolveTracks(results: List<SearchResult>) {
        for (result in results) {
            val key = SearchMatchSources.cacheKey(result)
            if (key in savedIds) continue
            val hasSourceMatch = result.matches.any { (type, match) ->
                val value = SearchMatchSources.matchValue(match)?.takeIf { it.isNotBlank() } ?: return@any false
                // Only the first library entry registered for the platform type is consulted; a
                // type with no library means no source match.
                val source = libraryRepository.getByType(type).firstOrNull()?.source ?: return@any false
                trackRepository.findTrackIdBySource(source, value) != null
            }
            if (hasSourceMatch || matchesTrack(result)) savedIds.add(key)
        }
    }

    /**
     * Builds the query title contains T AND (artist contains A1 OR A2 ...), then has
     * LibraryMatcher confirm each candidate track. For example, title " Song " with artists ["A",
     * " "] searches title "Song" with artist "A" only. A blank title, no non-blank artists, or a
     * Left from the repository all give false.
     */
    private suspend fun matchesTrack(result: SearchResult): Boolean {
        val title = result.metadata.title?.trim()?.takeIf { it.isNotBlank() } ?: return false
        val artists =
            result.metadata.artists
                .map { it.trim() }
                .filter { it.isNotBlank() }
        if (artists.isEmpty()) return false

        // The title together with any one of the artists.
        val filter = AndFilter(
           
                listOf(
                    ContainsNode("title", title),
                    AndFilter(
                        artists.map { artist -> ContainsNode("artist", artist) },
                        operator = LogicalOperator.OR,
                    ),
                ),
            operator = LogicalOperator.AND,
        )
        return trackRepository.getAllTracks(filter).fold(
            ifLeft = { false },
            ifRight = { tracks ->
                tracks.any { track ->
                    LibraryMatcher.matches(
                        rawTitle = title,
                        rawArtists = artists,
                        cachedTitle = track.metadata.title,
                        cachedArtists = track.metadata.artists.map { it.name },
                    )
                }
            },
        )
    }

    /**
     * Only Searching and Results carry savedIds. In Idle or Empty the state is left alone and only
     * the set changes.
     */
    private fun updateState() {
        when (val current = _state.value) {
            is SearchState.Searching -> _state.value = current.copy(savedIds = savedIds.toSet())
            is SearchState.Results -> _state.value = current.copy(savedIds = savedIds.toSet())
            else -> return
        }
    }

    companion object {
        /**
         * Cap on results shown per batch.
         */
        private const val MAX_RESULTS = 20
    }
}

/*
 * Turns typed track-search text into a filter that combines the current filter predicate with the
 * set of matching track ids. Text goes through setQuery into queryState and is debounced into
 * debouncedQuery. Each distinct debounced value runs performSearch, which gathers ids phase by
 * phase from the repository through TrackQueryCache and publishes them in searchResult and
 * phaseState. The filter flow combines the predicate, those results, the debounced query and the
 * phase, and keeps the previous filter whenever combineFilter returns SENTINEL. searchJob is
 * shared state, and each new query or search cancels the one in flight.
 */
package com.velnoro.p3.ui.screens.tracks.cache

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.FilterContext
import com.velnoro.p3.domain.filtering.FilterContexts
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.FilterPhase
import com.velnoro.p3.domain.filtering.LogicalOperator
import com.velnoro.p3.domain.filtering.TrackIdFilter
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.app.ui.screens.tracks.SearchPhaseState
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The flows are started eagerly in scope, so collection begins at construction and lasts as long
 * as scope does.
 */
internal class ProgressiveSearchController(
    private val tagRepository: TagRepository,
    private val filterState: FilterStateHolder,
    private val analytics: AnalyticsTracker,
    private val scope: CoroutineScope
) {
    private val logger = AppLogger.get()
    private val queryState = MutableStateFlow("")
    val query: StateFlow<String> = queryState
    private val searchResult = MutableStateFlow(SearchResult())
    private val phaseState = MutableStateFlow(SearchPhaseState())
    val phase: StateFlow<SearchPhaseState> = phaseState
    /**
     * Holds the only search in flight. It is cancelled before any new search starts and whenever
     * the query text changes.
     */
    private var searchJob: Job? = null
    private val cache = TrackQueryCache()

    /**
     * Emits only after 150 ms without edits, and only when the value differs from the last one
     * emitted. It starts as an empty string.
     */
    val debouncedQuery: StateFlow<String> =
        queryState
            .debounce(150.milliseconds)
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, "")

    // While results for the current query are pending, the previous filter is kept.
    val filter: StateFlow<FilterNode?> =
        combine(
            filterState.predicate,
            searchResult,
            debouncedQuery,
            phaseState,
            ::combineFilter
        ).scan<FilterNode?, FilterNode?>(null) { acc, value ->
            if (value === SENTINEL) acc else value
        }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, null)

    init {
        // blankChanges reports a blank flag, and each false value it emits records a search.used
        // event.
        scope.launch {
            debouncedQuery
                .blankChanges()
                .collect { blank ->
                    if (!blank) analytics.track("search.used", mapOf("surface" to "tracks"))
                }
        }
        // Every distinct debounced value runs a search, including the empty string, which resets
        // the results and phase.
        scope.launch {
            debouncedQuery.collect { query -> performSearch(query) }
        }
    }

    /**
     * Builds the filter that the given base would produce with the present results and query.
     * Returns true only when that filter is not SENTINEL and equals the filter currently exposed.
     */
    fun isCurrent(filter: FilterNode?): Boolean {
        val current = combineFilter(filter, searchResult.value, debouncedQuery.value, phaseState.value)
        return current !== SENTINEL && current == this.filter.value
    }

    fun setQuery(value: String) {
        val previous = queryState.value
        queryState.value = value
        if (value != previous) {
            searchJob?.cancel()
            // Blank text resets the results and phase at once instead of waiting for the debounce,
            // so the filter falls back to the base predicate right away.
            if (value.isBlank()) {
                searchResult.value = SearchResult()
                phaseState.value = SearchPhaseState()
            } else {
                phaseState.value = SearchPhaseState(isSearching = true)
                // Text typed back to the debounced query is not debounced again, so its search
                // runs again here.
                if (value == debouncedQuery.value) performSearch(value)
            }
        }
    }

    fun submitQuery(value: String) {
        // Surrounding whitespace is dropped, so "  jazz " becomes "jazz". Text that trims to
        // nothing leaves the query untouched rather than clearing it.
        val normalized = value.trim()
        if (normalized.isEmpty()) return
        setQuery(normalized)
    }

    fun clear() {
        setQuery("")
    }

    private fun performSearch(query: String) {
        searchJob?.cancel()
        if (query.isBlank()) {
            searchResult.value = SearchResult()
            phaseState.value = SearchPhaseState()
            return
        }
        // The context is taken from the predicate at search time. A later predicate change does
        // not rerun the search; it only changes the base used by combineFilter.
        val context = FilterContexts.of(filterState.predicate.value)
        // When every phase is already cached, results are published at once without launching a
        // job.
        if (cache.containsAllPhases(query, context.node, context.scope)) {
            val allResults = cache.getCachedAcrossPhases(query, context.node, context.scope) ?: emptySet()
            searchResult.value = SearchResult(query, allResults)
            phaseState.value = SearchPhaseState(
                isSearching = false,
                completedPhases = FilterPhase.all().toSet(),
                totalResults = allResults.size
            )
            return
        }
        phaseState.value = SearchPhaseState(isSearching = true)
        searchJob = scope.launch {
            val accumulatedIds = mutableSetOf<Long>()
            val mutex = Mutex()
            // Phases finish concurrently; the lock keeps the accumulated ids and phase state consistent.
            suspend fun mergePhaseResult(phase: FilterPhase, ids: Set<Long>) {
                mutex.withLock {
                    // addAll is true only when some id is new. If phase None gave {1, 2} and a
                    // later phase gives {2}, the phase is marked complete but searchResult is not
                    // reassigned.
                    val hasMatches = accumulatedIds.addAll(ids)
                    phaseState.value = phaseState.value.copy(
                        completedPhases = phaseState.value.completedPhases + phase,
                        totalResults = accumulatedIds.size
                    )
                    if (hasMatches) {
                        searchResult.value = SearchResult(query, accumulatedIds.toSet())
                    }
                }
            }

            // The None phase runs first and alone, so its ids are published before the remaining
            // phases start.
            val firstPhaseIds = searchIds(query, FilterPhase.None, context)
            mergePhaseResult(FilterPhase.None, firstPhaseIds)
            // coroutineScope waits for every remaining phase, so the final publish below happens
            // only after all of them have merged. Cancellation skips it.
            coroutineScope {
                FilterPhase.all().filter { it != FilterPhase.None }.forEach { phase ->
                    launch {
                        val ids = searchIds(query, phase, context)
                        mergePhaseResult(phase, ids)
                    }
                }
            }
            searchResult.value = SearchResult(query, accumulatedIds.toSet())
            phaseState.value = phaseState.value.copy(isSearching = false)
        }
    }

    private suspend fun searchIds(
        query: String,
        phase: FilterPhase,
        context: FilterContext
    ): Set<Long> {
        // Each phase result is cached by query, phase, node and scope, and a hit skips the
        // repository.
        cache.getCached(query, phase, context.node, context.scope)?.let { return it }
        // Timing and logging happen only when FeatureFlags.isDebug() is true, and the log records
        // the query length rather than its text.
        val startMark = if (FeatureFlags.isDebug()) TimeSource.Monotonic.markNow() else null
        val searchResult = tagRepository.searchTrackIdsByPhase(query, phase, context.node, context.scope).toSet()
        if (FeatureFlags.isDebug()) {
            logger.debug("ProgressiveSearchController") {
                "repository.searchTrackIdsByPhase queryLength=${query.length} phase=${phase::class.simpleName} ids=${searchResult.size} visibility=${context.scope.name} total=${startMark?.elapsedNow()}"
            }
        }
        cache.putCached(query, phase, context.node, context.scope, searchResult)
        return searchResult
    }

    private fun combineFilter(
        base: FilterNode?,
        result: SearchResult,
        query: String,
        phaseState: SearchPhaseState
    ): FilterNode? {
        // Ids count only when they were produced for the current debounced query. For example,
        // results for "roc" while the query is "rock" make isMismatched true and yield SENTINEL,
        // so the filter keeps its previous value.
        val queryResults = result.takeIf { query.isNotBlank() && result.query == query }?.ids
        val isMismatched = query.isNotBlank() && result.query != query
        return when {
            queryResults != null && queryResults.isNotEmpty() -> {
                val idFilter = TrackIdFilter("trackId", queryResults.toList())
                val prior = base
                if (prior != null) AndFilter(listOf(prior, idFilter), LogicalOperator.AND) else idFilter
            }
            // While phases are still running and no ids have arrived yet, the previous filter is
            // held instead of showing an empty list.
            queryResults != null && queryResults.isEmpty() && phaseState.isSearching -> SENTINEL
            // A finished search with no ids becomes a filter on the single id -1 rather than the
            // bare base.
            queryResults != null && !isMismatched -> TrackIdFilter("trackId", listOf(-1L))
            isMismatched -> SENTINEL
            else -> base
        }
    }

    /**
     * ids stays null until a search publishes. query records which text produced the ids, so
     * combineFilter can tell stale results apart.
     */
    private data class SearchResult(
        val query: String = "",
        val ids: Set<Long>? = null
    )
}

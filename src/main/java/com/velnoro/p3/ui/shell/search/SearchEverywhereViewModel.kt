package com.velnoro.p3.ui.shell.search

import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.filtering.FilterPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * State holder + search-dispatch for the search-everywhere overlay's local-library section.
 *
 * On each new query string:
 *  1. Cancels any in-flight search.
 *  2. On blank -> emits [SearchEverywhereLibraryMatches.EMPTY].
 *  3. Otherwise, when the same query needs more tracks, sets
 *     [SearchEverywhereLibraryMatches.loadingMore]; then fetches the matching track ids and
 *     materialises the corresponding [Track2] rows.
 */
internal class SearchEverywhereViewModel(
    private val repository: TagRepository,
    private val scope: CoroutineScope,
) {
    private val mutableState = MutableStateFlow(SearchEverywhereLibraryMatches.EMPTY)

    val state: StateFlow<SearchEverywhereLibraryMatches> = mutableState.asStateFlow()

    private var searchJob: Job? = null

    /**
     * Search for [query] capped at [limit] tracks (defaults to
     * [LOCAL_SECTION_FETCH_LIMIT]).
     */
    fun search(query: String, limit: Int = LOCAL_SECTION_FETCH_LIMIT) {
        val trimmed = query.trim()
        // Cancel before the blank check, so clearing also drops a pending fetch that could
        // otherwise overwrite EMPTY.
        searchJob?.cancel()
        if (trimmed.isEmpty()) {
            mutableState.value = SearchEverywhereLibraryMatches.EMPTY
            return
        }
        val current = mutableState.value
        // Loading flag only when the same query is still short of the tracks it can show, e.g. 5
        // loaded, total 12, limit 10 gives 5 < 10.
        if (current.query == trimmed && current.tracks.size < minOf(limit, current.total)) {
            mutableState.value = current.copy(loadingMore = true)
        }
        searchJob = scope.launch {
            val trackIds = repository.searchTrackIds(
                query = trimmed,
                phase = FilterPhase.Default,
                categoryId = null,
            )
            // Read state again after the suspend call, since it may have changed while the ids
            // were fetched.
            val currentTracks = mutableState.value
            // Tracks already loaded for the same query are reused; only missing ones are fetched.
            val currentTrackMap = if (currentTracks.query == trimmed) {
                currentTracks.tracks
            } else {
                emptyList()
            }
            // total below keeps the full id count, so the UI can tell more exist beyond the limit.
            val selectedTrackIds = trackIds.take(limit)
            val byId = currentTrackMap.associateBy { track -> track.id }
            val missing = selectedTrackIds.filterNot(byId::containsKey)
            val rowsById = repository.getTracksByIds(missing)
            // Keeps repository id order; ids with no row in either map are dropped, so tracks can
            // be shorter than selectedTrackIds.
            val tracks = selectedTrackIds.mapNotNull { id -> byId[id] ?: rowsById[id] }
            // A fresh instance with loadingMore left false ends any load-more state.
            mutableState.value = SearchEverywhereLibraryMatches(
                query = trimmed,
                tracks = tracks,
                total = trackIds.size,
            )
        }
    }

    /**
     * Routes through search so clearing also cancels an in-flight job.
     */
    fun clearResults() {
        search("")
    }
}

/*
 * Keeps the track list's selection as observable state: selected track ids, selected playlist item
 * keys, an anchor index for range selection, the focused index, a pending id/name pair and a set
 * of filter names. Every selection entry point first cancels any background fetch and increments a
 * generation counter. A coroutine captures the generation when it is launched and publishes only
 * if the counter still matches, so later user actions always win. A range is cut from the loaded
 * rows when it fits inside them; otherwise ids come from the repository, using a query built from
 * the current filter and sort suppliers.
 */
package com.velnoro.p3.ui.screens.tracks.tagstate

import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.FilterContexts
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.FilterQuery
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.playback.queue.TrackIdSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TrackSelectionStore(
    private val repository: TagRepository,
    private val scope: CoroutineScope,
    private val filterSupplier: () -> FilterNode,
    private val sortSupplier: () -> SortState
) {
    private val _selectedIds = MutableStateFlow<Set<Long>>(emptySet())
    val selectedIds: StateFlow<Set<Long>> = _selectedIds.asStateFlow()
    private val _selectedTracks = MutableStateFlow<Set<PlaylistItemKey>>(emptySet())
    val selectedTracks: StateFlow<Set<PlaylistItemKey>> = _selectedTracks.asStateFlow()
    private val _anchorIndex = MutableStateFlow<Int?>(null)
    val anchorIndex: StateFlow<Int?> = _anchorIndex.asStateFlow()
    private val _currentIndex = MutableStateFlow<Int?>(null)
    val currentIndex: StateFlow<Int?> = _currentIndex.asStateFlow()
    /**
     * Holds an id/name pair that excludes any row selection: setPendingPair clears ids, tracks and
     * anchors, and every selection path sets it back to null.
     */
    private val _pendingPair = MutableStateFlow<Pair<Long, String>?>(null)
    val pendingPair: StateFlow<Pair<Long, String>?> = _pendingPair.asStateFlow()
    private val _filterNames = MutableStateFlow<Set<String>>(emptySet())
    val filterNames: StateFlow<Set<String>> = _filterNames.asStateFlow()
    private var idsJob: Job? = null
    private var tracksJob: Job? = null
    /**
     * Incremented by cancelPendingJobs; launched coroutines compare their captured copy against it
     * before writing results.
     */
    private var generation: Long = 0L
    private var fetchingSelection = false

    /**
     * Range origin kept across clicks; resolveAnchor prefers it over the published anchor index
     * and the current index.
     */
    private var anchor: Int? = null
    /**
     * Set only by selectMatchingInRange when focus jumps to the first match; selectAt passes it as
     * the range origin.
     */
    private var windowAnchor: Int? = null
    private var rememberedSelection: Pair<Long, Set<Long>>? = null

    /**
     * A null index is ignored, so the focused index can only be replaced and never cleared here.
     */
    fun setCurrentIndex(index: Int?) {
        if (index != null) {
            _currentIndex.value = index
        }
    }

    /**
     * Moves focus inside the inclusive range from..to. It keeps the current index if that already
     * matches, then tries the anchor, then the first matching index. For example, with from 10, to
     * 20, current 5, no anchor and a match at 12, focus becomes 12 and windowAnchor becomes 12.
     */
    fun selectMatchingInRange(from: Int, to: Int, predicate: (Int) -> Boolean) {
        val current = _currentIndex.value
        if (current != null && current in from..to && predicate(current)) return
        val anchor = _anchorIndex.value
        if (anchor != null && anchor in from..to && predicate(anchor)) {
            _currentIndex.value = anchor
            windowAnchor = null
            return
        }
        val target = findFirstMatch(from, to, predicate) ?: return
        _currentIndex.value = target
        windowAnchor = target
    }

    fun rememberSelection(id: Long, ids: Set<Long>) {
        rememberedSelection = id to ids
    }

    /**
     * The remembered set is used only when its id equals the given id; otherwise, or if it is
     * empty, the selection is cleared.
     */
    fun restoreRememberedSelection(id: Long) {
        val remembered = rememberedSelection?.takeIf { it.first == id }?.second
        if (remembered.isNullOrEmpty()) {
            clearSelection()
        } else {
            selectIds(remembered)
        }
    }

    /**
     * The focused index is deliberately left unchanged.
     */
    fun clearSelection() {
        cancelPendingJobs()
        _selectedIds.value = emptySet()
        _selectedTracks.value = emptySet()
        _pendingPair.value = null
        _anchorIndex.value = null
        anchor = null
        windowAnchor = null
    }

    fun toggleFilterName(value: String) {
        _filterNames.value = if (_filterNames.value.contains(value)) {
            _filterNames.value - value
        } else {
            _filterNames.value + value
        }
    }

    fun selectIds(ids: Set<Long>) {
        cancelPendingJobs()
        setIdsDirect(ids)
    }

    fun selectTracks(tracks: Set<PlaylistItemKey>, index: Int?) {
        cancelPendingJobs()
        setTracksDirect(tracks, index)
    }

    /**
     * The given ids show at once, and the full result for the current query replaces them later.
     * If the fetch fails, the partial set stays.
     */
    fun loadAllIds(ids: Set<Long>) {
        cancelPendingJobs()
        val generation = generation
        setIdsDirect(ids)
        fetchingSelection = true
        val query = createQuery()
        tracksJob = scope.launch {
            val all = repository.getAllTrackIdsForQuery(query).getOrNull() ?: return@launch
            if (generation == this@TrackSelectionStore.generation) {
                setIdsDirect(all.toSet())
            }
        }
    }

    /**
     * Same two-step pattern as loadAllIds: the page is published immediately, then the fetched
     * full list replaces it. The anchor is the last index of each list, or null when that list is
     * empty.
     */
    fun selectPage(tracks: List<PlaylistItemKey>, fetch: suspend () -> List<PlaylistItemKey>?) {
        cancelPendingJobs()
        val generation = generation
        setTracksDirect(tracks.toSet(), tracks.lastIndex.takeIf { it >= 0 })
        fetchingSelection = true
        tracksJob = scope.launch {
            val full = fetch() ?: return@launch
            if (generation == this@TrackSelectionStore.generation) {
                setTracksDirect(full.toSet(), full.lastIndex.takeIf { it >= 0 })
            }
        }
    }

    /**
     * Selecting by id drops track keys and the anchor, but leaves windowAnchor as it is.
     */
    private fun setIdsDirect(ids: Set<Long>) {
        _selectedIds.value = ids
        _selectedTracks.value = emptySet()
        _pendingPair.value = null
        _anchorIndex.value = null
        anchor = null
    }

    private fun setTracksDirect(tracks: Set<PlaylistItemKey>, index: Int?) {
        _pendingPair.value = null
        updateTrackIds(tracks)
        _anchorIndex.value = if (tracks.isEmpty()) null else index
    }

    /**
     * Incrementing the generation here invalidates every coroutine launched before this call, even
     * one that has not yet reached its check.
     */
    private fun cancelPendingJobs() {
        idsJob?.cancel()
        tracksJob?.cancel()
        fetchingSelection = false
        generation += 1
    }

    fun setPendingPair(id: Long, name: String) {
        cancelPendingJobs()
        _selectedIds.value = emptySet()
        _selectedTracks.value = emptySet()
        _anchorIndex.value = null
        anchor = null
        windowAnchor = null
        val selection = id to name
        // Calling again with the same pair toggles it off.
        _pendingPair.value = if (_pendingPair.value == selection) null else selection
    }

    /**
     * Range selection keeps the anchor index at the anchor, not at the clicked row, so repeated
     * range clicks all extend from the same origin. Without an anchor, a range click acts as a
     * single click.
     */
    fun selectById(
        id: Long,
        index: Int,
        ids: List<Long>,
        range: Boolean,
        toggle: Boolean,
        windowAnchorOverride: Int? = null
    ) {
        cancelPendingJobs()
        // Captured after cancelPendingJobs so that the launch in selectRangeIds checks against
        // this call's generation.
        val generation = generation
        _pendingPair.value = null
        _selectedTracks.value = emptySet()
        when {
            range -> {
                val anchorValue = windowAnchorOverride ?: resolveAnchor(index)
                if (anchorValue == null) {
                    selectSingleId(id, index)
                } else {
                    selectRangeIds(generation, id, index, anchorValue, ids)
                    _anchorIndex.value = anchorValue
                    anchor = anchorValue
                    windowAnchor = null
                }
            }
            toggle -> {
                val current = _selectedIds.value.toMutableSet()
                // add returns false if the id is already present, so the second click on a row
                // removes it.
                if (!current.add(id)) {
                    current.remove(id)
                }
                _selectedIds.value = current
                _anchorIndex.value = index
                anchor = index
                windowAnchor = null
            }
            else -> selectSingleId(id, index)
        }
        // The focused index always follows the clicked row, whatever the mode.
        _currentIndex.value = index
    }

    /**
     * Mirrors selectById for playlist keys, but ranges are resolved only from the loaded list and
     * never fetched, so the work stays synchronous.
     */
    fun selectTrack(
        track: PlaylistItemKey,
        index: Int,
        filteredTracks: List<PlaylistItemKey>,
        range: Boolean,
        toggle: Boolean,
        windowAnchorOverride: Int? = null
    ) {
        cancelPendingJobs()
        _pendingPair.value = null
        when {
            range -> {
                val anchorValue = windowAnchorOverride ?: resolveAnchor(index)
                if (anchorValue == null) {
                    selectSingleTrack(track, index)
                } else {
                    selectRangeTracks(track, index, anchorValue, filteredTracks)
                    _anchorIndex.value = anchorValue
                    anchor = anchorValue
                    windowAnchor = null
                }
            }
            toggle -> {
                val current = _selectedTracks.value.toMutableSet()
                if (!current.add(track)) {
                    current.remove(track)
                }
                updateTrackIds(current)
                _anchorIndex.value = index
                anchor = index
                windowAnchor = null
            }
            else -> selectSingleTrack(track, index)
        }
        _currentIndex.value = index
    }

    /**
     * In track mode a null track makes this a no-op. windowAnchor is used as the origin only for
     * range selection.
     */
    fun selectAt(
        index: Int,
        range: Boolean,
        byTrack: Boolean,
        filteredIds: List<Long>,
        filteredTracks: List<PlaylistItemKey>,
        id: Long,
        track: PlaylistItemKey?
    ) {
        if (byTrack) {
            val item = track ?: return
            selectTrack(item, index, filteredTracks, range, toggle = false, windowAnchorOverride = if (range) windowAnchor else null)
        } else {
            selectById(id, index, filteredIds, range, toggle = false, windowAnchorOverride = if (range) windowAnchor else null)
        }
    }

    /**
     * Suppose the loaded ids span absolute indices 40..59, the anchor is 42 and index is 50. Then
     * start is 42 and end is 50, which fits, so subList(2, 11) yields nine ids without any fetch.
     */
    private fun selectRangeIds(generation: Long, id: Long, index: Int, anchorValue: Int, ids: List<Long>) {
        val start = minOf(anchorValue, index)
        val end = maxOf(anchorValue, index)
        val windowRange = findIndexRange(id, index, ids)
        val fromWindow = windowRange?.takeIf { start >= it.first && end <= it.last }?.let { range ->
            ids.subList(start - range.first, end - range.first + 1)
        }
        if (fromWindow != null) {
            _selectedIds.value = fromWindow.toSet()
            return
        }
        val query = createQuery()
        idsJob = scope.launch {
            // Fetches limit end - start + 1 at offset start. On failure it falls back to the part
            // of the range that overlaps the loaded window.
            val result = repository.getTrackIdsPage(query, end - start + 1, start).getOrNull()
                ?: sliceWindow(ids, start, end, windowRange)
            if (generation == this@TrackSelectionStore.generation) {
                _selectedIds.value = result.toSet()
            }
        }
    }

    private fun selectRangeTracks(
        track: PlaylistItemKey,
        index: Int,
        anchorValue: Int,
        tracks: List<PlaylistItemKey>
    ) {
        val start = minOf(anchorValue, index)
        val end = maxOf(anchorValue, index)
        val windowRange = findIndexRange(track, index, tracks)
        // A range reaching beyond the loaded list is clipped to the overlap with it.
        val range = windowRange
            ?.takeIf { start >= it.first && end <= it.last }
            ?.let { tracks.subList(start - it.first, end - it.first + 1) }
            ?: sliceWindow(tracks, start, end, windowRange)
        updateTrackIds(range.toSet())
    }

    /**
     * The query is built now, so later filter or sort changes do not affect the returned fetcher.
     */
    fun getAllTrackIdsFetcher(): (suspend () -> List<Long>?) {
        val query = createQuery()
        return suspend { repository.getAllTrackIdsForQuery(query).getOrNull() }
    }

    /**
     * Like the fetcher, the pager keeps the query from creation time.
     */
    fun createTrackPager(): TrackIdSource {
        val query = createQuery()
        return TrackPager(query)
    }

    private inner class TrackPager(
        private val query: FilterQuery
    ) : TrackIdSource {
        override suspend fun fetchTrackIds(offset: Int, limit: Int): List<Long> {
            // A failed page read gives an empty list instead of an exception.
            return repository.getTrackIdsForQueryPage(query, limit, offset).getOrNull().orEmpty()
        }
    }

    private fun createQuery(): FilterQuery {
        val sort = sortSupplier()
        return FilterContexts.withFilterContext(FilterQuery(filterSupplier(), sort.field, sort.ascending))
    }

    private fun resolveAnchor(index: Int): Int? {
        // The current index counts as an anchor only when it differs from the clicked index, so a
        // range click on the focused row falls back to selecting that row alone.
        return anchor ?: _anchorIndex.value ?: _currentIndex.value?.takeIf { it != index }
    }

    private fun selectSingleId(id: Long, index: Int) {
        _selectedIds.value = setOf(id)
        _anchorIndex.value = index
        anchor = index
        windowAnchor = null
    }

    private fun selectSingleTrack(track: PlaylistItemKey, index: Int) {
        updateTrackIds(setOf(track))
        _anchorIndex.value = index
        anchor = index
        windowAnchor = null
    }

    // Absolute index range covered by the loaded list, derived from the known position of [item].
    private fun <T> findIndexRange(item: T, index: Int, list: List<T>): IntRange? {
        if (list.isEmpty()) return null
        val offset = list.indexOf(item)
        if (offset < 0) return null
        // indexOf finds the first occurrence. If the item sits at list offset 5 and has absolute
        // index 45, the list covers 40..(40 + lastIndex).
        val start = index - offset
        return start..(start + list.lastIndex)
    }

    /**
     * Returns the intersection of start..end with the window. For a window of 40..59, start 30 and
     * end 45 give 40..45, which is subList(0, 6). Disjoint ranges give an empty list.
     */
    private fun <T> sliceWindow(list: List<T>, start: Int, end: Int, windowRange: IntRange?): List<T> {
        if (list.isEmpty() || windowRange == null) return emptyList()
        val startIndex = maxOf(start, windowRange.first)
        val endIndex = minOf(end, windowRange.last)
        if (startIndex > endIndex) return emptyList()
        return list.subList(startIndex - windowRange.first, endIndex - windowRange.first + 1)
    }

    private fun updateTrackIds(tracks: Set<PlaylistItemKey>) {
        _selectedTracks.value = tracks
        // The id set is always derived from the keys, so keys that share a trackId collapse into
        // one id.
        _selectedIds.value = tracks.mapTo(mutableSetOf()) { it.trackId }
    }

    private fun findFirstMatch(from: Int, to: Int, predicate: (Int) -> Boolean): Int? {
        // Scans the inclusive range in order and returns the lowest matching index. An inverted
        // range yields null.
        if (from > to) return null
        for (i in from..to) {
            if (predicate(i)) return i
        }
        return null
    }
}

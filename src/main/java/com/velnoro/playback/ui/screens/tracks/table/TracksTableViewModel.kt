/*
 * Turns the filter, sort and scope-key flows into one resolved query and opens a new repository
 * read each time that query changes, keeping only the newest read in readState. pagedTracks and
 * summary both switch to whichever read readState holds, mapping rows to TrackItem values and
 * exposing the read's stats. Three flags track progress. active and reloading go up when a query
 * change starts, and active drops once the newest read reports zero pending items. loading is set
 * by read ticks and cleared only by clearLoading.
 */
package com.velnoro.playback.ui.screens.tracks.table

import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.map
import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.PagingStats
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.items.TrackItem
import com.velnoro.p3.domain.items.TrackItemMapper
import com.velnoro.p3.domain.filtering.FilterContexts
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.FilterQuery
import com.velnoro.p3.domain.repository.TrackRepository
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.features.TraceLogging
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * Holds active, loading and paging state for the tracks table, backed by reads from [TrackRepository].
 */
class TracksTableViewModel(
    private val repository: TrackRepository,
    filters: StateFlow<FilterNode>,
    sorts: StateFlow<SortState>,
    scopeKeys: StateFlow<String>,
    private val scope: CoroutineScope,
) {
    private companion object

    /**
     * Used only by onScreenHidden, and only when TraceLogging is enabled.
     */
    private val analytics = AppLogger.instance()

    /**
     * Only the tick collector in init sets this to true, and only clearLoading sets it back to
     * false.
     */
    private val loadingState = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = loadingState.asStateFlow()

    private val reloadingState = MutableStateFlow(false)
    val reloading: StateFlow<Boolean> = reloadingState.asStateFlow()

    private val activeState = MutableStateFlow(false)
    val active: StateFlow<Boolean> = activeState.asStateFlow()

    private data class PagingQuery(
        val sortFilter: FilterQuery,
        val scopeKey: String,
    )

    /**
     * All three inputs are StateFlows, so the first emission carries the current values, which are
     * the values initialRead was opened with. distinctUntilChanged stops an identical resolved
     * query and key from reopening a read.
     */
    private val queryFlow: Flow<PagingQuery> =
        combine(filters, sorts, scopeKeys) { node, sort, key ->
            val resolved = FilterContexts.resolve(FilterQuery(node, sort.field, sort.direction))
            PagingQuery(resolved, key)
        }.distinctUntilChanged()

    /**
     * Opened with the current filter, sort and scope so readState has a value matching the first
     * query before any filter or scope change arrives.
     */
    private val initialRead =
        repository.openRead(
            FilterContexts.resolve(FilterQuery(filters.value, sorts.value.field, sorts.value.direction)),
            scope,
        )

    /**
     * Volatile because the transform writes it while onScreenHidden and cancelActiveRead may read
     * it from other threads.
     */
    @Volatile
    private var activeRead: Loadable<Track2>? = initialRead

    /**
     * Compared by identity in init; updateState nulls it so that stats from a read opened before a
     * reset cannot clear active.
     */
    @Volatile
    private var pendingRead: Loadable<Track2>? = null
    /**
     * Written only inside the readState transform; the first query change compares against the key
     * captured here.
     */
    private var scopeKey = scopeKeys.value

    // Each query change after the first opens a new read; a scope change first emits a placeholder and waits briefly.
    private val readState: StateFlow<Loadable<Track2>> =
        queryFlow
            .drop(1)
            .transformLatest { query ->
                updateState(isActive = true)

                // Example: if the key goes from A to B, the key is stored and a placeholder is
                // emitted, so collectors leave the old scope's pages before the new read exists.
                val handleResetPending = query.scopeKey != scopeKey
                if (handleResetPending) {
                    scopeKey = query.scopeKey
                    emit(ReadHandleFactory.placeholder())
                }

                // Cancels the previous read before the replacement is opened.
                activeRead?.cancel()
                // If another query arrives during this wait, transformLatest cancels this block,
                // so no read is opened for the superseded query.
                if (handleResetPending) delay(100.milliseconds)

                val read = repository.openRead(query.sortFilter, scope)
                activeRead = read
                pendingRead = read
                emit(read)
            }.stateIn(scope, SharingStarted.Eagerly, initialRead)

    private val readStates: StateFlow<Loadable<Track2>> = readState

    /**
     * Combined with queryFlow so each row is mapped with the current search term. transformLatest
     * drops the previous read's page stream, and cachedIn shares the result within scope.
     */
    val pagedTracks: Flow<PagingData<TrackItem>> =
        combine(readState, queryFlow) { read, query ->
            read.pages.map {
                it.map { row -> TrackItemMapper.map(row, query.sortFilter.search) }
            }
        }.transformLatest { items ->
            emitAll(items)
        }.cachedIn(scope)

    /**
     * Starts at null and then follows the stats of whichever read is current.
     */
    val summary: StateFlow<PagingStats?> =
        readState.transformLatest { read ->
            emitAll(read.stats)
        }.stateIn(scope, SharingStarted.Eagerly, null)

    init {
        // Clears the active flag once the current read reports no pending work.
        scope.launch {
            readState.collectLatest { read ->
                read.stats
                    .filter { it?.pendingCount == 0 }
                    .collect {
                        // Only clears the flag when this read is the one the transform last stored
                        // and no updateState call has nulled it since. The initial read never
                        // matches because pendingRead starts as null.
                        if (pendingRead === read) {
                            activeState.value = false
                        }
                    }
            }
        }
        // Marks loading whenever the current read reports it is loading on a tick.
        scope.launch {
            readState.collectLatest { read ->
                read.ticks.collect {
                    // This only ever raises the flag and never lowers it.
                    if (read.isLoading) {
                        loadingState.value = true
                    }
                }
            }
        }
    }

    /**
     * Called with true at the start of every query change and with false by resetState.
     */
    private fun updateState(isActive: Boolean) {
        pendingRead = null
        reloadingState.value = isActive
        activeState.value = isActive
    }

    fun clearLoading() {
        loadingState.value = false
    }

    fun cancelActiveRead() {
        // Keeps the activeRead reference, so a later cancel or onScreenHidden still targets the
        // same read.
        activeRead?.release()
    }

    fun resetState() {
        updateState(isActive = false)
    }

    /** Cancels the active read when the screen is hidden. */
    fun onScreenHidden() {
        if (TraceLogging.isEnabled) {
            analytics.log { "onScreenHidden cancelActiveReads" }
        }
        activeRead?.cancel()
    }
}

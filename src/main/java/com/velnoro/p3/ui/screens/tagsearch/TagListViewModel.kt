package com.velnoro.p3.ui.screens.tagsearch

import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.FilterQuery
import com.velnoro.p3.domain.sort.SortDirection
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.domain.tags.TagFilterRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * ViewModel shim for the tag list: applies the active filter + sort to
 * produce a cached paged flow.
 *
 * Keeps the current query in [queryState] and collects its ticks with
 * [collectLatest], calling back into the query on each tick.
 */
class TagListViewModel(
    private val scope: CoroutineScope,
    private val repository: TagFilterRepository,
    private val registry: TagRepository,
    filterState: StateFlow<FilterNode?>,
    sortState: StateFlow<SortState>,
) {
    private val queryState = MutableStateFlow<Loadable<Tag>?>(null)

    /**
     * A repeated filter/sort pair that builds an equal query is dropped before searching.
     * transformLatest cancels the previous page stream when a new query arrives, and cachedIn
     * shares the loaded pages within scope.
     */
    private val pagingData: Flow<PagingData<Tag>> =
        combine(filterState, sortState) { filter, sort -> buildQuery(filter, sort) }
            .distinctUntilChanged()
            .transformLatest { query ->
                val loadable = repository.search(query)
                // This is published before emitAll so the tick collector moves to the new loadable
                // before its pages are collected. emitAll suspends until the new query replaces
                // it.
                queryState.value = loadable
                emitAll(loadable.pages())
            }
            .cachedIn(scope)

    private val mutex = Mutex()

    private val sourceFlows = mutableMapOf<TagSource, StateFlow<Any>>()

    init {
        scope.launch {
            // collectLatest cancels the previous loadable's tick subscription on each new query,
            // so only the current one is ticked. A null value subscribes to nothing.
            queryState.collectLatest { tagHolder ->
                tagHolder?.tickFlow()?.collect { tagHolder.markStale() }
            }
        }
    }

    // Without an explicit sort field, the default direction falls back to sorting by tag name.
    private fun buildQuery(filter: FilterNode?, sortOption: SortState): FilterQuery {
        // Only a null field with DESCENDING direction is rewritten. For example, (null,
        // DESCENDING) becomes ("tagName", ASCENDING), while (null, ASCENDING) passes through
        // unchanged with a null field.
        val sort = if (sortOption.field == null && sortOption.direction == SortDirection.DESCENDING) {
            SortState(key = "tagName", direction = SortDirection.ASCENDING)
        } else {
            sortOption
        }
        // No filter (no search and no filter rows) lists every tag.
        return FilterQuery(filter ?: AndFilter(emptyList()), sort.field, sort.direction)
    }

    companion object {
        const val CACHE_SIZE: Int = 0
    }
}

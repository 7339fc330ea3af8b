/*
 * Builds one tag-screen state by wiring a search and ranking component, a source selector and a
 * tag-actions component onto one shared coroutine scope. The actions component reads the ranking
 * component's combined filter and sort, so the ranking component is built first. A collector
 * started in init copies the repository's ranked tags into a local state flow and first lets the
 * selector reconcile its selection against the previous list. Nine flows merge into
 * TagsScreenUiState, which is shared eagerly from construction, and save failures become
 * TagsUiResult error events.
 */
package com.velnoro.p3.ui.screens.tags

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.preferences.PreferencesStore
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.domain.tags.TagFilterRepository
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.p3.ui.screens.tagsearch.TagListViewModel as TagActionsViewModel
import com.velnoro.p3.ui.screens.tagsearch.TagSearchViewModel
import com.velnoro.p3.ui.screens.tagsearch.TagSourceSelector
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Combines the tag search, source selection and tag action components
 * into a single [TagsScreenUiState].
 */
class TagListViewModel(
    tagFilterRepository: TagFilterRepository,
    filterStateHolder: FilterStateHolder,
    private val tagRepository: TagRepository,
    preferencesStore: PreferencesStore,
    analyticsTracker: AnalyticsTracker,
    sourceObserver: SourceObserver,
    dispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    /**
     * SupervisorJob keeps one failing child, such as an error emitter, from cancelling the others,
     * including the ranked-tags collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    // Errors reported by the search view model are emitted through this stream.
    private val errorEvents = MutableSharedFlow<TagsUiResult>()
    private val errors: Flow<TagsUiResult> = errorEvents

    private val selectionState = TagSourceSelector()

    /**
     * onError points at reportError, so failures inside this component surface as
     * TagsUiResult.Error events rather than exceptions.
     */
    private val rankingEngine = TagSearchViewModel(
        scope = scope,
        tagsRepository = tagRepository,
        preferences = preferencesStore,
        filterState = filterStateHolder.predicate,
        analytics = analyticsTracker,
        topicObserver = sourceObserver,
        onError = ::reportError
    )

    /**
     * Receives the ranking component's combinedFilter and sort flows, so filter or sort changes
     * made through search reach the tag actions too.
     */
    private val tagActions = TagActionsViewModel(
        scope = scope,
        repository = tagFilterRepository,
        registry = tagRepository,
        filterState = rankingEngine.combinedFilter,
        sortState = rankingEngine.sort
    )

    private val selectedCount: StateFlow<Int?> = selectionState.count

    // Kept in sync by the tagRepository.rankedTags collector launched in init.
    private val rankedTags = MutableStateFlow<List<Tag>>(emptyList())

    private fun reportError(e: Throwable) {
        // emit suspends, so it runs in a launched coroutine; with no replay and no collector
        // subscribed, the event is dropped, and a null message reads "unknown".
        scope.launch { errorEvents.emit(TagsUiResult.Error("Failed to save columns: ${e.message ?: "unknown"}")) }
    }

    /**
     * With nine sources, combine passes an array, so the argument order must match the indices
     * below; until every source has emitted once, the state stays the default TagsScreenUiState().
     */
    private val state: StateFlow<TagsScreenUiState> = combine(
        rankingEngine.query,
        rankingEngine.debouncedQuery,
        rankingEngine.tagsSummary,
        rankedTags,
        rankingEngine.sort,
        rankingEngine.combinedFilter,
        rankingEngine.columns,
        selectionState.selectedSources,
        rankingEngine.hasTags
    ) { values ->
        @Suppress("UNCHECKED_CAST")
        TagsScreenUiState(
            searchQuery = values[0] as String,
            debouncedQuery = values[1] as String,
            queryStats = values[2] as String,
            allTags = values[3] as List<Tag>,
            sortState = values[4] as SortState,
            combinedFilter = values[5] as FilterNode?,
            columnSpecs = values[6] as List<com.velnoro.p3.data.preferences.ColumnSpec>,
            selectedTagRefs = values[7] as Set<com.velnoro.p3.domain.core.TagSource>,
            hasAnyTagsInDb = values[8] as Boolean?
        )
    }.stateIn(scope, SharingStarted.Eagerly, TagsScreenUiState())

    /**
     * Starts from a default ScrollPosition, and only the read-only view below is exposed.
     */
    private val progress = MutableStateFlow<ScrollPosition>(ScrollPosition())
    private val scrollPosition: StateFlow<ScrollPosition> = progress.asStateFlow()

    init {
        scope.launch {
            // Each emission first goes to resolveSelection while rankedTags still holds the
            // previous list; assigning first would hand the selector the same list as both old and
            // new results.
            tagRepository.rankedTags.collect { tags ->
                selectionState.resolveSelection(oldResults = rankedTags.value, newResults = tags)
                rankedTags.value = tags
            }
        }
    }

    /**
     * With replay 0, late subscribers never see earlier counts; the single extra buffer slot lets
     * one value be held for a slow collector instead of suspending the sender.
     */
    private val resultEvents = MutableSharedFlow<Int>(
        replay = 0,
        extraBufferCapacity = 1
    )
    private val resultCount: SharedFlow<Int> = resultEvents.asSharedFlow()

    companion object {
        /** Stability bits combined from the composed components. */
        @JvmField
        val requiredFlags: Int =
            TagActionsViewModel.CACHE_SIZE or TagSearchViewModel.STABILITY_BITS or
            TagSourceSelector.STABILITY_BITS
    }
}

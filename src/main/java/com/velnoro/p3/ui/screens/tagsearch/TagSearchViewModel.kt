/*
 * Turns a typed query into a tag filter and keeps screen state for tag search: the raw query is
 * debounced, made into a filter that matches name, type or source, and joined with the outside
 * filterState. The joined filter drives a count summary that is also rebuilt whenever the observed
 * summary topics fire, while hasTags reloads on each TAGS event. Each derived flow uses
 * SharingStarted.Eagerly in the given scope, so it runs from construction until that scope ends.
 * On init, the column layout is loaded and analytics starts watching the query.
 */
package com.velnoro.p3.ui.screens.tagsearch

import arrow.core.Either
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.preferences.ColumnSpec
import com.velnoro.p3.data.preferences.PreferencesStore
import com.velnoro.p3.domain.core.DataTopic
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TopicGroups
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.ContainsNode
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.LogicalOperator
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.ui.support.formatTagCount
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

@OptIn(FlowPreview::class)
class TagSearchViewModel(
    private val scope: CoroutineScope,
    private val tagsRepository: TagRepository,
    private val preferences: PreferencesStore,
    private val filterState: StateFlow<FilterNode?>,
    private val analytics: AnalyticsTracker,
    private val topicObserver: SourceObserver,
    private val onError: (Throwable) -> Unit,
) {
    /**
     * Raw query text as typed; debouncedQuery and everything after it derive from this.
     */
    private val mutableQuery = kotlinx.coroutines.flow.MutableStateFlow("")
    val query: StateFlow<String> = mutableQuery.asStateFlow()

    private val mutableSort = kotlinx.coroutines.flow.MutableStateFlow(SortState())
    val sort: StateFlow<SortState> = mutableSort.asStateFlow()

    /**
     * Stays empty until the saved layout load launched in init completes.
     */
    private val mutableColumns = kotlinx.coroutines.flow.MutableStateFlow<List<ColumnSpec>>(emptyList())
    val columns: StateFlow<List<ColumnSpec>> = mutableColumns.asStateFlow()

    /**
     * Emits only after 500 ms with no change, and distinctUntilChanged drops repeats, so typing
     * "a", "ab", then back to "a" within the window emits nothing new if "a" was last.
     */
    val debouncedQuery: StateFlow<String> =
        mutableQuery
            .debounce(500.milliseconds)
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, "")

    private val tagFilter: StateFlow<FilterNode?> =
        debouncedQuery
            .map { q ->
                val trimmed = q.trim()
                // A query of only spaces trims to blank and yields null, meaning no text
                // constraint at all.
                if (trimmed.isBlank()) {
                    null
                } else {
                    // For " red ", the trimmed "red" is tested against all three tracks and the
                    // three tests are joined with OR.
                    AndFilter(
                        children =
                            listOf(
                                ContainsNode(
                                    track = "tagName",
                                    value = trimmed,
                                ),
                                ContainsNode(
                                    track = "tagType",
                                    value = trimmed,
                                ),
                                ContainsNode(
                                    track = "tagSource",
                                    value = trimmed,
                                ),
                            ),
                        operator = LogicalOperator.OR,
                    )
                }
            }.stateIn(scope, SharingStarted.Eagerly, null)

    // Combined filter = global filterState AND tagFilter
    val combinedFilter: StateFlow<FilterNode?> =
        kotlinx.coroutines.flow.combine(filterState, tagFilter) { global, text ->
            when {
                // Both present are joined with AND; if only one is present it passes through
                // unchanged, and with neither the result is null.
                global != null && text != null ->
                    AndFilter(
                        children =
                            listOfNotNull(
                                global,
                                text,
                            ),
                        operator = LogicalOperator.AND,
                    )

                global != null -> global
                text != null -> text
                else -> null
            }
        }.stateIn(scope, SharingStarted.Eagerly, null)

    // Tags summary, recomputed when the filter changes or an observed topic fires
    val tagsSummary: StateFlow<String> =
        kotlinx.coroutines.flow
            .combine(
                combinedFilter,
                topicObserver
                    .observe(
                        TopicGroups.tagSummaryTopics(),
                    ),
            ) { filter, _ -> filter }
            .transformLatest { filter ->
                emitAll(
                    flow {
                        // transformLatest cancels a stats query still running when a new filter or
                        // topic event arrives, so only the latest result is emitted; combine emits
                        // nothing until the topic flow has fired once, so "" stays until then.
                        try {
                            val text =
                                when (val either = tagsRepository.getTagsQueryStats(filter ?: AndFilter(emptyList()))) {
                                    is Either.Right -> formatTagCount(either.value)
                                    is Either.Left -> ""
                                }
                            // A Left result or any thrown error gives an empty summary rather than
                            // stale text.
                            emit(text)
                        } catch (_: Throwable) {
                            emit("")
                        }
                    },
                )
            }.stateIn(scope, SharingStarted.Eagerly, "")

    /**
     * Null means not yet known: before the first TAGS event or when hasAnyTags throws.
     */
    val hasTags: StateFlow<Boolean?> =
        topicObserver
            .observe(setOf(DataTopic.TAGS))
            .map {
                runCatching { tagsRepository.hasAnyTags() }.getOrNull()
            }.stateIn(scope, SharingStarted.Eagerly, null)

    init {
        // Load saved columns on init
        scope.launch {
            try {
                // Layout is stored under the key "tags"; a missing layout or a failed load both
                // give an empty column list.
                val saved = preferences.loadColumnLayout("tags")
                mutableColumns.value = saved?.columns ?: emptyList()
            } catch (_: Throwable) {
                mutableColumns.value = emptyList()
            }
        }

        // Track search.used (debounced pattern non-empty)
        scope.launch {
            // Mapping to blankness and dropping repeats makes the event fire once per change from
            // blank to non-blank, not once per debounced query.
            debouncedQuery
                .map { it.isNotBlank() }
                .distinctUntilChanged()
                .collect { isNonEmpty ->
                    if (isNonEmpty) {
                        analytics.track(
                            "search.used",
                            mapOf(
                                "surface" to "tags",
                            ),
                        )
                    }
                }
        }
    }

    companion object {
        const val STABILITY_BITS: Int = 0
    }
}

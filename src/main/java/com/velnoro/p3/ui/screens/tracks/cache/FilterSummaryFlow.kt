package com.velnoro.p3.ui.screens.tracks.cache

import com.velnoro.p3.domain.core.PagingStats
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.filtering.AllTagsFilter
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.AnyTagFilter
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.NotFilter
import com.velnoro.app.ui.screens.tracks.SearchPhaseState
import com.velnoro.p3.ui.support.formatTrackSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlin.time.Duration.Companion.milliseconds

/**
 * Builds the filtered track summary flow from the filter tree (with its tag
 * keys expanded by their linked tags) and the paging stats. A blank summary
 * while a search is in progress is emitted as an empty string.
 */
class FilterSummaryFlow(
    combinedFilterNode: StateFlow<FilterNode?>,
    linkedTagsByKey: StateFlow<Map<String, List<Tag>>>,
    pagingQueryStats: StateFlow<PagingStats?>,
    private val searchPhaseState: StateFlow<SearchPhaseState>,
    scope: CoroutineScope
) {

    /**
     * The pruned tree stays in the pair only so that distinctUntilChanged lets a changed filter
     * through even when the stats are equal. The tree itself is dropped in map. The 100 ms
     * debounce merges bursts of upstream changes into one emission.
     */
    val summary: StateFlow<String> = combine(
        combinedFilterNode,
        linkedTagsByKey,
        pagingQueryStats
    ) { filterNode, linkedTags, stats ->
        pruneFilterNode(filterNode, linkedTags) to stats
    }.debounce(100.milliseconds)
        .distinctUntilChanged()
        .map { (_, stats) ->
            // Missing stats format as "", and a blank summary during a
            // search is reported as "".
            val formatted = stats?.let { formatTrackSummary(it) } ?: ""
            // searchPhaseState is read here, not combined, so a change in search phase alone never
            // triggers a new emission.
            if (formatted.isBlank() && searchPhaseState.value.isSearching) "" else formatted
        }.stateIn(scope, SharingStarted.Eagerly, "")

    /**
     * Rebuilds the filter tree bottom-up, expanding the tag keys of every
     * tag filter with the keys of their linked tags. A NOT node keeps its
     * original child if the rebuilt child is null.
     */
    private fun pruneFilterNode(node: FilterNode?, linkedTags: Map<String, List<Tag>>): FilterNode? {
        if (node == null) return null

        return when (node) {
            is AndFilter -> node.copy(children = node.children.mapNotNull { pruneFilterNode(it, linkedTags) })
            is NotFilter -> node.copy(pruneFilterNode(node.child, linkedTags) ?: node.child)
            is AllTagsFilter -> node.copy(tags = expandLinkedTags(linkedTags, node.tags))
            is AnyTagFilter ->
                node.copy(tags = expandLinkedTags(linkedTags, node.tags))

            else -> node
        }
    }

    /**
     * Follows every key in [keys] with the keys of its tags in [linkedTags],
     * producing a single ordered, deduplicated list. Keys with no linked
     * entry are preserved as-is.
     */
    private fun expandLinkedTags(
        linkedTags: Map<String, List<Tag>>,
        keys: List<String>
    ): List<String> {
        if (keys.isEmpty()) return emptyList()
        return keys
            .flatMap { key ->
                val linked = linkedTags[key].orEmpty()
                // Each key comes before its linked keys. distinct() keeps first occurrences, so
                // for keys [a, b] where a links to [b, c], the result is [a, b, c].
                buildList {
                    add(key)
                    linked.forEach { add(TagKeys.keyOf(it)) }
                }
            }
            .distinct()
    }
}

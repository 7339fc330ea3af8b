package com.velnoro.p3.domain.filtering

import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.sort.SortDirection

/**
 * What to read: the tracks that [filter] keeps within the visibility [scope], ordered by
 * [sortKey] in [direction] ("order", no key or no direction keep the list's own order).
 */
data class FilterQuery(
    val filter: FilterNode = AndFilter(emptyList()),
    val sortKey: String? = null,
    val direction: SortDirection = SortDirection.NONE,
    val scope: TrackVisibilityScope = TrackVisibilityScope.Visible,
    /** Text that the tracks' title, artists or album must hold; blank for none. */
    val search: String = "",
) {
    constructor(filter: FilterNode, sortKey: String?, ascending: Boolean) :
        this(filter, sortKey, if (ascending) SortDirection.ASCENDING else SortDirection.DESCENDING)

    /**
     * The ORDER BY terms as (field, ascending): the sort field first, then the list's own order,
     * then the track id, so equal values keep one stable order from page to page.
     */
    val order: List<Pair<String, Boolean>>
        get() {
            val own = sortKey == null || sortKey == ORDER || direction == SortDirection.NONE
            val ascending = direction != SortDirection.DESCENDING
            return if (own) listOf(ORDER to ascending, ID to ascending) else listOf(sortKey!! to ascending, ORDER to true, ID to true)
        }

    companion object {
        /** The field of a track's place in its list (or in the library). */
        const val ORDER = "order"
        const val ID = "trackId"
    }
}

/**
 * The query as the store runs it: the visibility rows of the filter become the query's [scope] and
 * leave the tree (see FilterContexts).
 */
fun resolveFilterQuery(query: FilterQuery): FilterQuery = FilterContexts.resolve(query)

/** A filter split into its conditions ([node]) and the tracks it shows ([scope]). */
data class FilterContext(val node: FilterNode, val scope: TrackVisibilityScope) {
    fun visibilityScope(): TrackVisibilityScope = scope
}

object FilterContexts {
    /**
     * Takes the visibility rows out of [node]: the last one that applies sets the scope (visible
     * tracks when there is none); an And or Or left with no children is dropped.
     */
    fun of(node: FilterNode): FilterContext {
        var scope = TrackVisibilityScope.Visible
        fun strip(n: FilterNode): FilterNode? = when {
            n is EqualsNode && n.value is String && TrackShowFilterValue.entries.any { it.value == n.value } -> {
                scope = when (n.value) {
                    TrackShowFilterValue.HiddenOnly.value -> TrackVisibilityScope.Hidden
                    TrackShowFilterValue.All.value -> TrackVisibilityScope.All
                    else -> TrackVisibilityScope.Visible
                }
                null
            }
            n is AndFilter -> {
                val kept = n.children.mapNotNull(::strip)
                if (kept.isEmpty() && n.children.isNotEmpty()) null else n.copy(children = kept)
            }
            else -> n
        }
        return FilterContext(strip(node) ?: AndFilter(emptyList()), scope)
    }

    fun contextFor(node: FilterNode): FilterContext = of(node)

    fun resolve(query: FilterQuery): FilterQuery = of(query.filter).let { query.copy(filter = it.node, scope = it.scope) }

    fun forQuery(query: FilterQuery): FilterQuery = resolve(query)

    fun withFilterContext(query: FilterQuery): FilterQuery = resolve(query)

    /** The filter shows hidden tracks too (or only them), overriding the library's hiding. */
    fun canWinForceShow(node: FilterNode): Boolean = of(node).scope != TrackVisibilityScope.Visible

    /** The filter shows only hidden tracks, as the "Hidden tracks" row does. */
    fun matches(node: FilterNode): Boolean = of(node).scope == TrackVisibilityScope.Hidden
}

/**
 * The passes of a progressive search, from the quickest: each searches more [fields] of the
 * tracks for the text.
 */
sealed class FilterPhase(val fields: List<String>) {
    data object None : FilterPhase(listOf("title", "artist"))

    data object Default : FilterPhase(listOf("title", "artist", "album"))

    data object Extended : FilterPhase(listOf("title", "artist", "album", "label", "genre", "comments"))

    companion object {
        fun all(): List<FilterPhase> = listOf(None, Default, Extended)
    }
}

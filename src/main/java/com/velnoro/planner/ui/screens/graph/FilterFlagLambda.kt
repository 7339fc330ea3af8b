/*
 * Pairs a filter with its pending flag, giving the pair that FilterStateCollector consumes.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.filtering.FilterNode

internal class FilterFlagLambda {
    suspend fun combine(filter: FilterNode, flag: Long, hasPending: Boolean?): Pair<FilterNode, Boolean?> = filter to hasPending
}

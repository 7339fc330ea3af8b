/*
 * Maps an AndFilter with no child filters to null; any other filter returns unchanged.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.FilterNode

object FilterNormalizer {
    fun nullIfEmpty(filter: FilterNode?): FilterNode? {
        return if (filter is AndFilter && filter.filters.isEmpty()) null else filter
    }
}

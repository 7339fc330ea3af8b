/*
 * Holds small graph-screen helpers: the shared AppLogger as default source, a prefixed tag key,
 * and a filter cleanup that turns an empty AndFilter into null.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.logging.AppLogger

object GraphFilters {
    fun defaultSource(): AppLogger = createDefaultSource()

    fun tagKey(tag: Tag): String = buildTagKey(tag)

    fun normalizeFilter(filter: FilterNode?): FilterNode? = cleanFilter(filter)

    private fun createDefaultSource(): AppLogger {
        return AppLogger.shared()
    }

    /**
     * Example: if TagKeys.keyFor returns "x", the key is "tag:x".
     */
    private fun buildTagKey(tag: Tag): String = "tag:${TagKeys.keyFor(tag)}"

    private fun cleanFilter(filter: FilterNode?): FilterNode? {
        // Null input stays null, and an AndFilter whose filters list is empty also becomes null.
        return filter?.takeUnless { it is AndFilter && it.filters.isEmpty() }
    }
}

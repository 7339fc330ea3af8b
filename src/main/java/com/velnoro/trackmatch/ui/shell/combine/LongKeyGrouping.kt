/*
 * Adapts an iterable of longs to Kotlin's Grouping, with each value as its own key, so that
 * duplicate values fall into one group.
 */
package com.velnoro.trackmatch.ui.shell.combine

import kotlin.collections.Grouping

/** Groups longs by their own value. */
class LongKeyGrouping(private val source: Iterable<Long>) : Grouping<Long, Long> {
    override fun sourceIterator(): Iterator<Long> = source.iterator()
    override fun keyOf(element: Long): Long = element
}

package com.velnoro.app.ui.shell.syncresolve

/**
 * Identity [Grouping] for [Long] elements — `keyOf(e) == e`.
 */
class LongGrouping(private val source: Iterable<Long>) : Grouping<Long, Long> {
    /**
     * A fresh iterator each call, so the grouping can be evaluated more than once.
     */
    override fun sourceIterator(): Iterator<Long> = source.iterator()

    /**
     * Every element is its own key, so equal values share a group; with eachCount, [3, 3, 5] gives
     * {3=2, 5=1}.
     */
    override fun keyOf(element: Long): Long = element
}

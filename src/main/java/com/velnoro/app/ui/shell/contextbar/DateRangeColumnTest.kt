/*
 * Adapts supportsDateRangeColumn into a (FilterColumnId) -> Boolean predicate bound to one
 * ContextFilterBarState; invoke and test return identical results.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.components.filters.FilterColumnId

internal class DateRangeColumnTest(private val state: ContextFilterBarState) : (FilterColumnId) -> Boolean {
    fun test(id: FilterColumnId): Boolean = supportsDateRangeColumn(state, id)

    override fun invoke(id: FilterColumnId) = test(id)
}

/*
 * Adapts supportsCheckboxListColumn into a (FilterColumnId) -> Boolean bound to one
 * ContextFilterBarState; invoke forwards each id through the named method.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.components.filters.FilterColumnId

private class CheckboxListColumnRef(private val state: ContextFilterBarState) : (FilterColumnId) -> Boolean {
    fun supportsCheckboxListColumn(id: FilterColumnId): Boolean = supportsCheckboxListColumn(state, id)
    override fun invoke(value: FilterColumnId): Boolean = supportsCheckboxListColumn(value)
}

/*
 * Adapts supportsNumericInputColumn into a (FilterColumnId) -> Boolean bound to one
 * ContextFilterBarState; invoke forwards each id through the named method.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.components.filters.FilterColumnId

private class NumericInputColumnRef(private val state: ContextFilterBarState) : (FilterColumnId) -> Boolean {
    fun supportsNumericInputColumn(id: FilterColumnId): Boolean = supportsNumericInputColumn(state, id)
    override fun invoke(value: FilterColumnId): Boolean = supportsNumericInputColumn(value)
}

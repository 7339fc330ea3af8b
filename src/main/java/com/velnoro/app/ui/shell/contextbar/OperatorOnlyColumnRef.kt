/*
 * Adapts isOperatorOnlyColumn into a (FilterColumnId) -> Boolean bound to one
 * ContextFilterBarState; invoke forwards each id through the named method.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.components.filters.FilterColumnId

private class OperatorOnlyColumnRef(private val state: ContextFilterBarState) : (FilterColumnId) -> Boolean {
    fun isOperatorOnlyColumn(id: FilterColumnId): Boolean = isOperatorOnlyColumn(state, id)
    override fun invoke(value: FilterColumnId): Boolean = isOperatorOnlyColumn(value)
}

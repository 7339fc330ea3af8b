/*
 * Adapts supportsTextInputColumn into a (FilterColumnId) -> Boolean bound to one
 * ContextFilterBarState; invoke forwards each id through the named method.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.components.filters.FilterColumnId

private class TextInputColumnRef(private val state: ContextFilterBarState) : (FilterColumnId) -> Boolean {
    fun supportsTextInputColumn(id: FilterColumnId): Boolean = supportsTextInputColumn(
        state,
        id
    )
    override fun invoke(value: FilterColumnId): Boolean = supportsTextInputColumn(value)
}

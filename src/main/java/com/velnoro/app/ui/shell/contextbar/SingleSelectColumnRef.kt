/*
 * Adapts supportsSingleSelectColumn into a (FilterColumnId) -> Boolean bound to one
 * ContextFilterBarState; invoke forwards each id through the named method.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.components.filters.FilterColumnId

private class SingleSelectColumnRef(private val state: ContextFilterBarState) : (FilterColumnId) -> Boolean {
    fun supportsSingleSelectColumn(id: FilterColumnId): Boolean = supportsSingleSelectColumn(state, id)
    override fun invoke(value: FilterColumnId): Boolean = supportsSingleSelectColumn(value)
}

/*
 * Lets callers list filterable columns or look one up by id.
 */
package com.velnoro.p3.ui.components.filters

interface FilterColumnRegistry {
    val enabledColumns: List<FilterColumn>
    fun findColumn(id: FilterColumnId): FilterColumn?
}

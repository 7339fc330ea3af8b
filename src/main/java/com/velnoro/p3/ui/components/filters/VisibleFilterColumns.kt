/*
 * Serves FilterColumnCatalog's enabled columns minus Genres, rebuilt on every read, while
 * findColumn delegates unfiltered, so hidden ids can still be found.
 */
package com.velnoro.p3.ui.components.filters

object VisibleFilterColumns : FilterColumnRegistry {
    override val enabledColumns: List<FilterColumn>
        get() = FilterColumnCatalog.enabledColumns.filterNot { it.id in hiddenColumns }

    override fun findColumn(id: FilterColumnId): FilterColumn? =
        FilterColumnCatalog.findColumn(id)

    private val hiddenColumns = setOf(FilterColumnId.Genres)
}

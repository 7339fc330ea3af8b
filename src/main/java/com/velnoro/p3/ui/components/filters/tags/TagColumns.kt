/*
 * Supplies the fixed set of tag-table columns a filter UI can offer, each pairing an id with a
 * label, an input type and placeholder text. One immutable list backs both the enabled-column list
 * and lookup by id, so the two always agree.
 */
package com.velnoro.p3.ui.components.filters.tags

import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterColumnRegistry
import com.velnoro.p3.ui.components.filters.FilterColumnType

/**
 * Filterable columns for the tag table.
 */
object TagColumns : FilterColumnRegistry {
    /**
     * The order of entries here is the order enabledColumns returns, so moving an entry moves it
     * in that list.
     */
    private val columns = listOf(
        FilterColumn(
            id = FilterColumnId.TagName,
            label = "Name",
            type = FilterColumnType.Text,
            placeholder = "Enter tag name"
        ),
        FilterColumn(
            id = FilterColumnId.TagSource,
            label = "Source",
            type = FilterColumnType.Source,
            placeholder = "Select source"
        ),
        FilterColumn(
            id = FilterColumnId.TagType,
            label = "Type",
            type = FilterColumnType.Enum,
            placeholder = "Select type"
        ),
        FilterColumn(
            id = FilterColumnId.TagColor,
            label = "Color",
            type = FilterColumnType.Enum,
            placeholder = "Select color"
        ),
        FilterColumn(
            id = FilterColumnId.TagTrackCount,
            label = "Track Count",
            type = FilterColumnType.Number,
            placeholder = "Enter count"
        ),
        FilterColumn(
            id = FilterColumnId.TagCreated,
            label = "Created",
            type = FilterColumnType.Date,
            placeholder = "DD-MM-YYYY"
        ),
        FilterColumn(
            id = FilterColumnId.TagLastUsed,
            label = "Last Used",
            type = FilterColumnType.Date,
            placeholder = "DD-MM-YYYY"
        ),
    )

    /**
     * The getter returns the same list every time, so all seven columns count as enabled.
     */
    override val enabledColumns: List<FilterColumn> get() = columns
    /**
     * Linear search that returns the first column whose id matches, or null when the id is not
     * among the seven listed here.
     */
    override fun findColumn(id: FilterColumnId): FilterColumn? = columns.find { it.id == id }
}

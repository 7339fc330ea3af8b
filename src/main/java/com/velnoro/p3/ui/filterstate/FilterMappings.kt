package com.velnoro.p3.ui.filterstate

import com.velnoro.p3.domain.core.ValueResolver
import com.velnoro.p3.domain.filtering.TrackIdFilter
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterRowUi

/** Creates a TrackIdFilter for any string property using resolved values. */
internal fun createStringFilter(propertyName: String, resolvedIds: List<String>): TrackIdFilter<String> {
    // Several ids may expand to the same values, so the result is deduplicated.
    val allIds = resolvedIds.flatMap { id ->
        val canonical = ValueResolver.resolve(id) ?: id
        ValueResolver.expand(canonical)
    }.distinct()
    return TrackIdFilter(propertyName, allIds)
}

/** Converts a [FilterRowUi] representing a source filter into a [TrackIdFilter]. */
internal fun createSourceIdFilter(row: FilterRowUi): TrackIdFilter<Long>? {
    if (row.columnId != FilterColumnId.Source) return null
    val ids = row.selectedIds.mapNotNull { it.toLongOrNull() }
    // Every selected id must parse as a Long. One id that fails to parse drops the whole filter
    // instead of narrowing it. An empty selection also gives null.
    return if (ids.isNotEmpty() && ids.size == row.selectedIds.size) TrackIdFilter("sourceId", ids) else null
}

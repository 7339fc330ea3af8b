/*
 * Selects item subsets from a sidebar model: the filters section, entries whose lowercased label
 * contains a query, and resolvable entries other than the files source. filterEntries flattens
 * every section and checks each item against the query. For each matching drop or expandable
 * entry, it inserts that entry's metric source item just before it.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel.SidebarItem

private fun flattenEntries(model: SidebarUiModel): List<SidebarItem> = model.sections.flatMap { it.items }

/**
 * Returns an empty list when no section has the id "filters".
 */
fun getFilterEntries(model: SidebarUiModel): List<SidebarItem> {
    return model.sections.find { it.id == "filters" }?.items.orEmpty()
}

fun filterEntries(
    model: SidebarUiModel,
    query: String
): List<SidebarItem> {
    val entries = flattenEntries(model)
    val metricsByKey = entries
        .filterIsInstance<SidebarItem.MetricSourceItem>()
        .associateBy { it.metricItemId }
    // This map keeps insertion order and is keyed by id. A metric item pulled in by several
    // entries, or matching on its own, therefore appears once, at its first position.
    val filteredMap = linkedMapOf<String, SidebarItem>()
    
    entries.forEach { entry ->
        if (!matchesQuery(entry, query)) return@forEach
        when (entry) {
            is SidebarItem.DropItem -> {
                metricsByKey[entry.metricItemId]?.let { metric ->
                    filteredMap[metric.id] = metric
                }
                filteredMap[entry.id] = entry
            }
            is SidebarItem.ExpandableItem -> {
                metricsByKey[entry.metricItemId]?.let { metric ->
                    filteredMap[metric.id] = metric
                }
                filteredMap[entry.id] = entry
            }
            else -> filteredMap[entry.id] = entry
        }
    }
    return filteredMap.values.toList()
}

fun excludeFileSources(model: SidebarUiModel): List<SidebarItem> {
    return flattenEntries(model).filter { isResolvable(it) && it.id != "source:files" }
}

/**
 * Expandable items and any other kinds are never resolvable. A drop item needs a non-null
 * sourceKey that storageIcon maps to a non-null icon.
 */
fun isResolvable(item: SidebarItem): Boolean {
    return when (item) {
        is SidebarItem.MetricSourceItem -> storageIcon(item.metricItemId) != null
        is SidebarItem.DropItem -> item.sourceKey?.let { storageIcon(it) } != null
        is SidebarItem.ExpandableItem -> false
        else -> false
    }
}

/**
 * Only the label is lowercased, so callers need a lowercase query for case-insensitive matching.
 * An empty query matches every item.
 */
fun matchesQuery(item: SidebarItem, query: String): Boolean {
    val label = item.label.lowercase()
    return label.contains(query)
}

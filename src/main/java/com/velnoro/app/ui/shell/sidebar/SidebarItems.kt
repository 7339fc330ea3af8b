package com.velnoro.app.ui.shell.sidebar

/*
 * Pure-logic helpers for the sidebar, operating on plain lists of item ids.
 */

/**
 * Combine item lists for the given [mode] into the ordered list of visible items.
 *
 *  - If [inListEditMode] is true the list is always empty.
 *  - [SidebarMode.All] shows the active source and active list (when set), followed by
 *    sources, files and filters.
 *  - [SidebarMode.Lists], [SidebarMode.Files], [SidebarMode.Filters] show a single category.
 */
fun visibleItems(
    activeSource: String?,
    activeList: String?,
    sources: List<String>,
    files: List<String>,
    filters: List<String>,
    lists: List<String>,
    pseudoSources: List<String>,
    mode: SidebarMode,
    inListEditMode: Boolean,
): List<String> {
    return buildList {
        if (!inListEditMode) {
            // An exhaustive when over SidebarMode, so adding a mode fails to compile until it is
            // given a category here.
            when (mode) {
                SidebarMode.All -> {
                    activeSource?.let { add(it) }
                    activeList?.let { add(it) }
                    addAll(sources); addAll(files); addAll(filters)
                }
                SidebarMode.Lists -> addAll(lists)
                // Files mode lists pseudoSources, not files; the files list only appears in All
                // mode.
                SidebarMode.Files -> addAll(pseudoSources)
                SidebarMode.Filters -> addAll(filters)
            }
        }
    }
}

/**
 * Find the item immediately before or after [selectedItem] in [visibleItems], by
 * offset [direction] (-1 = previous, +1 = next).
 *
 *  - Returns `null` if [visibleItems] is empty.
 *  - If [selectedItem] is `null` or not in [visibleItems], returns the first item when
 *    [direction] > 0 and the last item otherwise.
 *  - Otherwise returns the neighbor at `indexOf(selectedItem) + direction`, or `null` at list ends.
 */
fun neighborItem(selectedItem: String?, visibleItems: List<String>, direction: Int): String? {
    // The empty check runs before require, so an empty list returns null even for an invalid
    // direction.
    if (visibleItems.isEmpty()) return null
    require(direction == -1 || direction == 1)
    if (selectedItem == null) {
        return if (direction > 0) visibleItems.first() else visibleItems.last()
    }
    val index = visibleItems.indexOf(selectedItem)
    // An unknown selection falls back like a null one: +1 gives the first item, -1 the last.
    if (index < 0) return if (direction > 0) visibleItems.first() else visibleItems.last()
    // getOrNull yields null past either end instead of wrapping, e.g. index 0 with -1 gives index
    // -1 and so null.
    return visibleItems.getOrNull(index + direction)
}

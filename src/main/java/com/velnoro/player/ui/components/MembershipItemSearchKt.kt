package com.velnoro.player.ui.components

/** Items visible in [filter] matching the search [query]. */
fun filterItems(
    items: List<MembershipPopoverItem>,
    filter: MembershipPopoverFilter,
    query: String,
): List<MembershipPopoverItem> {
    val trimmed = query.trim()
    return items.filter { item ->
        when {
            // All shows every item whatever its filters, so an item with no filters appears only
            // under All.
            filter != MembershipPopoverFilter.All && filter !in item.filters ->
                false
            else -> item.matchesQuery(trimmed)
        }
    }
}

/** Case-insensitive match of [query] against the row label or a word start of its source name. */
fun MembershipPopoverItem.matchesQuery(query: String): Boolean {
    // Trimmed again because callers may pass an untrimmed query directly. A blank query matches
    // every item.
    val q = query.trim()
    return q.isEmpty() ||
        label.contains(q, ignoreCase = true) ||
        hasWordPrefix(sourceName, q)
}

/** Whether [name] has any word that starts with [query], ignoring case. */
private fun hasWordPrefix(name: String, query: String): Boolean =
    name.indices.any { index ->
        name[index].isLetterOrDigit() && (index == 0 || !name[index - 1].isLetterOrDigit()) &&
            name.startsWith(query, startIndex = index, ignoreCase = true)
    }

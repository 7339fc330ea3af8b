/*
 * Holds a link's display text, its search query and the callback that runs the search.
 */
package com.velnoro.ui.shell.inspector

data class InspectorSearchLink(
    val text: String,
    val query: String,
    val onSearch: (String) -> Unit
) {
    /**
     * Built from query, not text, so query "Jazz" gives "Search for Jazz".
     */
    val searchLabel: String
        get() = "Search for $query"
}

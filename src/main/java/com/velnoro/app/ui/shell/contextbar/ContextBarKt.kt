/*
 * Builds context-bar titles from sidebar ids and tag groups: file-source ids take their title from
 * the resolved sidebar scope, and a linked tag group is summarised by its first tag name plus a
 * count of the rest.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.screens.tracks.sidebar.SidebarBuilder
import com.velnoro.app.ui.shell.sidebar.SidebarScopeResolver
import com.velnoro.app.ui.shell.sidebar.SidebarState

private val DefaultColumns = listOf(
    FilterColumnId.Bpm,
    FilterColumnId.Key,
    FilterColumnId.StarRating,
    FilterColumnId.AddedOn,
    FilterColumnId.Duration
)

// File sources take their label from the resolved sidebar scope; anything else keeps the fallback.
private fun labelForSidebarId(sidebar: SidebarState?, id: String, fallback: String): String {
    val isFileSource = id == "source:files" ||
        id.startsWith("source-child:file-source:") ||
        SidebarBuilder.parseSourceId(id) != null
    if (isFileSource) {
        // A null sidebar returns the fallback before any scope is resolved.
        return SidebarScopeResolver.resolveScope(sidebar ?: return fallback, id).title
    }
    return fallback
}

private fun tagGroupSummary(
    tagGroupId: String,
    availableTags: List<Tag>,
    fallbackTitle: String
): ContextTitlePresentation {
    // Ids that do not parse as a linked-list key fall back to the plain title.
    val linkId = SidebarScopeResolver.parseLinkedListKey(tagGroupId) ?: return ContextTitlePresentation(fallbackTitle)
    // Tags match when their link group id equals the parsed key's string form; duplicate names
    // collapse, and sorting ignores case.
    val names = availableTags.filter { it.linkGroupId == linkId.toString() }
        .map { it.name }
        .distinct()
        .sortedBy { it.lowercase() }
    val first = names.firstOrNull() ?: return ContextTitlePresentation(fallbackTitle)
    // For example, the names "alpha", "Beta" and "gamma" give the title "alpha", the suffix "+2"
    // and the tooltip "alpha, Beta, gamma".
    return ContextTitlePresentation(
        title = first,
        suffix = if (names.size > 1) "+${names.size - 1}" else null,
        suffixTooltip = if (names.size > 1) names.joinToString(", ") else null
    )
}

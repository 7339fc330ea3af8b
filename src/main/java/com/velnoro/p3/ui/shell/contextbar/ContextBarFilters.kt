/*
 * Builds the selectable options for a context-bar filter column from the catalog, tags, source
 * names or saved filters, keeping only those whose text contains the trimmed query. Each column id
 * picks its own data source, match fields and option shape in one `when`, and unlisted columns get
 * no options. For saved filters, a depth-first walk through the filters each one names marks
 * options that would lead back to the filter being edited. Those options are shown but disabled.
 */
package com.velnoro.p3.ui.shell.contextbar

import com.velnoro.p3.domain.core.DisplayNames
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.domain.library.LibraryTagRules
import com.velnoro.p3.ui.components.filters.FilterCatalogSnapshot
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.MusicalKeys
import com.velnoro.music.ui.designsystem.icons.FilterIcons
import com.velnoro.app.ui.shell.library.TrackListHelpers
import com.velnoro.p3.ui.support.toColor
import java.util.Locale

object ContextBarFilters {
    /** Builds the option list for a filter column, keeping only the entries that match the typed query. */
    internal fun matchingOptions(
        column: FilterColumn,
        query: String,
        catalog: FilterCatalogSnapshot,
        tags: List<Tag>,
        sourceNames: List<String>,
        savedFilters: List<SavedFilter>,
        ownId: String?,
        caseSensitive: Boolean,
    ): List<FilterMultiSelectOption> {
        // Trimming means a query of only spaces becomes empty, and an empty query matches every
        // entry.
        val normalizedQuery = query.trim()
        return when (column.id) {
            FilterColumnId.Key -> MusicalKeys.keys
                .filter { matchesFilterText(caseSensitive, normalizedQuery, it) }
                .map { FilterMultiSelectOption(it, it) }
            // A name that is not a `SourceType` constant makes `valueOf` throw, and `runCatching`
            // turns that into null, so such names are dropped.
            FilterColumnId.Source -> sourceNames
                .mapNotNull { value -> runCatching { SourceType.valueOf(value) }.getOrNull() }
                .mapNotNull { source ->
                    val label = source.displayName()
                    // The match is against the display label, not the enum name, so the query must
                    // fit what the user sees.
                    if (!matchesFilterText(caseSensitive, normalizedQuery, label)) return@mapNotNull null
                    FilterMultiSelectOption(
                        id = source.name,
                        label = label,
                        source = TrackListHelpers.kindOfType(source),
                    )
                }
            // One branch serves both columns: a tag goes to the Playlists column only when
            // `LibraryTagRules.isPlaylist` is true, and to the Tags column otherwise.
            FilterColumnId.Tags, FilterColumnId.Playlists -> {
                val isPlaylistColumn = column.id == FilterColumnId.Playlists
                tags.filter { tag ->
                    val isPlaylist = LibraryTagRules.isPlaylist(tag)
                    // A tag matches if the query appears in its display name, its source's display
                    // name or its raw name, so typing a source's name lists every tag from that
                    // source.
                    isPlaylist == isPlaylistColumn &&
                        matchesFilterText(
                            caseSensitive,
                            normalizedQuery,
                            DisplayNames.listDisplayName(tag.platformListKind, tag.name),
                            tag.source.source.type.displayName(),
                            tag.name,
                        )
                }
                .map { tag ->
                    FilterMultiSelectOption(
                        id = tag.associationKey,
                        label = DisplayNames.listDisplayName(tag.platformListKind, tag.name),
                        tag = tag,
                        sourceName = tag.source.source.type.displayName(),
                        source = TrackListHelpers.kindOfSource(tag.source.source),
                    )
                }
            }
            // A filter never offers itself (`ownId`) or hidden filters as options.
            FilterColumnId.SavedFilter -> savedFilters
                .filterNot { it.isHidden || it.id == ownId }
                .map { filter ->
                    val reachable = filter.isSavedFilterReachable(ownId, savedFilters)
                    FilterMultiSelectOption(
                        id = filter.id,
                        label = filter.name,
                        icon = filter.payload?.iconKey?.let { FilterIcons.getRegularIcon(it) } ?: FilterIcons.getRegularIcon("listDashes"),
                        isDisabled = reachable || !matchesFilterText(caseSensitive, normalizedQuery, filter.name),
                        disabledReason = if (reachable) "This saved filter cannot be selected because it would create a recursion loop." else null,
                    )
                }
                .filter { matchesFilterText(caseSensitive, normalizedQuery, it.label) }
            FilterColumnId.Color -> catalog.trackColors
                .filter { matchesFilterText(caseSensitive, normalizedQuery, it.name) }
                .map { FilterMultiSelectOption(it.id.toString(), it.name, dotColor = it.toColor()) }
            FilterColumnId.Artist -> catalog.artists
                .filter { matchesFilterText(caseSensitive, normalizedQuery, it.name) }
                .map { FilterMultiSelectOption(it.name, it.name) }
            // Album names are trimmed and blanks are dropped. Duplicates that differ only in case
            // are merged, keeping the first spelling, so "Blue" and "blue " give one "Blue"
            // option.
            FilterColumnId.Album -> catalog.albums
                .map { it.name.trim() }
                .filter { it.isNotBlank() }
                .filter { matchesFilterText(caseSensitive, normalizedQuery, it) }
                .distinctBy { it.lowercase(Locale.ROOT) }
                .map { FilterMultiSelectOption(it, it) }
            FilterColumnId.Genres -> catalog.genres
                .filter { matchesFilterText(caseSensitive, normalizedQuery, it.name) }
                .map { FilterMultiSelectOption(it.name, it.name) }
            FilterColumnId.Comments -> catalog.comments
                .filter { matchesFilterText(caseSensitive, normalizedQuery, it) }
                .map { FilterMultiSelectOption(it, it) }
            FilterColumnId.Label -> catalog.labels
                .filter { matchesFilterText(caseSensitive, normalizedQuery, it) }
                .map { FilterMultiSelectOption(it, it) }
            else -> emptyList()
        }
    }

    /** Whether selecting this filter from the one with [targetId] would create a recursion loop. */
    private fun SavedFilter.isSavedFilterReachable(targetId: String?, filters: List<SavedFilter>): Boolean {
        // With no target id there is nothing to loop back to, so no candidate is reachable.
        if (targetId == null) return false
        // Each candidate starts with a fresh visited set.
        return isFilterReachable(mutableSetOf(), targetId, filters, this)
    }

    /** Whether [filter]'s Saved filter rows reach the filter [targetId], directly or through the filters they name. */
    private fun isFilterReachable(visited: MutableSet<String>, targetId: String, filters: List<SavedFilter>, filter: SavedFilter): Boolean {
        // The target check comes before the visited check, so reaching the target always returns
        // true.
        if (filter.id == targetId) return true
        // `visited` ends cycles that do not pass through the target. With A naming B, B naming A
        // and target C, A is added, then B is added, and A again returns false.
        if (!visited.add(filter.id)) return false
        val payload = filter.payload ?: return false
        // Saved-filter ids are gathered from plain rows, advanced rows and rows inside advanced
        // groups alike.
        val named = (payload.rows + payload.advancedRows + payload.advancedGroups.flatMap { it.rows })
            .filter { it.columnId == FilterColumnId.SavedFilter.storageKey() }
            .flatMap { it.selectedIds }
        // Named ids with no matching filter are ignored. `any` stops at the first path that
        // reaches the target, and the visited set is shared across sibling branches.
        return filters.filter { it.id in named }.any { isFilterReachable(visited, targetId, filters, it) }
    }

    /** Whether [query] is blank or one of [texts] holds it (ignoring case unless [caseSensitive]). */
    private fun matchesFilterText(caseSensitive: Boolean, query: String, vararg texts: String): Boolean =
        query.isEmpty() || texts.any { it.contains(query, ignoreCase = !caseSensitive) }

}

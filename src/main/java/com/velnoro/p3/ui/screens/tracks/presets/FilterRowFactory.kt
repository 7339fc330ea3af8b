/*
 * Turns a sidebar selection (a source, tag, playlist, hidden-tracks toggle or library folder) into
 * a one-row filter list, and prunes saved filter payloads down to the rows that still apply. Each
 * row builder first looks up its column in FilterColumnCatalog, returns an empty list when that
 * column is missing, and passes the new row through withRawValue with the column. Pruning parses
 * the payload against the available tags, drops unfilled rows and emptied groups, and rebuilds the
 * payload.
 */
package com.velnoro.p3.ui.screens.tracks.presets

import com.velnoro.p3.domain.core.LibraryFolderKind
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.domain.filtering.TrackIdFilter
import com.velnoro.p3.domain.filtering.sourceKeysForValue
import com.velnoro.p3.domain.library.LibraryTagRules
import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator
import com.velnoro.p3.ui.components.filters.FilterColumnCatalog
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterConjunction
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.FilterRowUi
import com.velnoro.p3.ui.filterstate.FilterUiState
import com.velnoro.p3.ui.filterstate.advancedOperator
import com.velnoro.p3.ui.filterstate.buildAdvancedPayload
import com.velnoro.p3.ui.filterstate.parseAdvancedRows
import com.velnoro.p3.ui.filterstate.parseGroups
import com.velnoro.p3.ui.filterstate.parseRows

/** The filter rows that the sidebar's sources, lists and folders stand for, and the pruning of saved rows. */
object FilterRowFactory {
    fun sourceFilter(sourceId: String): List<FilterRowUi> {
        val column = FilterColumnCatalog.findColumn(FilterColumnId.Source) ?: return emptyList()
        // Entry ids come from the key lookup on the raw source id (every file source's type for
        // "Files"), unlike sourceFilterById which uses the numeric entry id directly.
        val keys = sourceKeysForValue(sourceId)
        return listOf(
            FilterRowUi(
                conjunction = null,
                columnId = FilterColumnId.Source,
                operator = FilterOperator.IsAny,
                rawValue = sourceId,
                selectedIds = keys,
                selectedLabels = listOf(sourceId),
            ).withRawValue(sourceId, column),
        )
    }

    fun sourceFilterById(
        sourceEntryId: Long,
        sourceKey: String,
    ): List<FilterRowUi> {
        val column = FilterColumnCatalog.findColumn(FilterColumnId.Source) ?: return emptyList()
        // For an entry id of 42 and key "Files", the row selects ids ["42"] and shows "Files" as
        // its only label.
        return listOf(
            FilterRowUi(
                conjunction = null,
                columnId = FilterColumnId.Source,
                operator = FilterOperator.IsAny,
                rawValue = sourceKey,
                selectedIds = listOf(sourceEntryId.toString()),
                selectedLabels = listOf(sourceKey),
            ).withRawValue(sourceKey, column),
        )
    }

    fun tagFilter(tag: Tag): List<FilterRowUi> {
        // A playlist tag goes to the Playlists column and any other tag to Tags, so unlike
        // playlistFilter this accepts both kinds.
        val columnId = if (LibraryTagRules.isPlaylist(tag)) FilterColumnId.Playlists else FilterColumnId.Tags
        val column = FilterColumnCatalog.findColumn(columnId) ?: return emptyList()
        // This row carries an And conjunction, while the other builders here leave the conjunction
        // null.
        return listOf(
            FilterRowUi(
                columnId = columnId,
                conjunction = FilterConjunction.And,
                operator = FilterOperator.IsAny,
                rawValue = tag.name,
                selectedTags = listOf(tag),
                selectedLabels = listOf(tag.name),
            ).withRawValue(tag.name, column),
        )
    }

    fun playlistFilter(tag: Tag): List<FilterRowUi> {
        // Non-playlist tags yield no rows before the catalog is even consulted.
        if (!LibraryTagRules.isPlaylist(tag)) return emptyList()
        val column = FilterColumnCatalog.findColumn(FilterColumnId.Playlists) ?: return emptyList()
        return listOf(
            FilterRowUi(
                conjunction = null,
                columnId = FilterColumnId.Playlists,
                operator = FilterOperator.IsAny,
                rawValue = tag.name,
                selectedTags = listOf(tag),
                selectedLabels = listOf(tag.name),
            ).withRawValue(tag.name, column),
        )
    }

    fun hiddenTracksFilter(): List<FilterRowUi> {
        val column = FilterColumnCatalog.findColumn(FilterColumnId.ShowHiddenTracks) ?: return emptyList()
        // The row holds no value: the ShowHiddenOnly operator alone carries its meaning, so
        // rawValue and labels stay empty.
        return listOf(
            FilterRowUi(
                conjunction = null,
                columnId = FilterColumnId.ShowHiddenTracks,
                operator = FilterOperator.ShowHiddenOnly,
                rawValue = "",
                selectedLabels = emptyList(),
            ).withRawValue("", column),
        )
    }

    // An empty id list is replaced by the placeholder id -1.
    fun trackIdFilter(trackIds: List<Long>): FilterNode = TrackIdFilter("trackId", trackIds.ifEmpty { listOf(-1L) })

    fun libraryFolderFilter(
        libraryId: Source,
        folderLabel: String,
        folderKey: String,
        folderKind: LibraryFolderKind,
        tagMembers: List<Tag>,
    ): List<FilterRowUi> {
        // The when covers both folder kinds, so a new LibraryFolderKind must be mapped here before
        // this compiles.
        val columnId =
            when (folderKind) {
                LibraryFolderKind.TagCategory -> FilterColumnId.Tags
                LibraryFolderKind.Playlist -> FilterColumnId.Playlists
            }
        val column = FilterColumnCatalog.findColumn(columnId) ?: return emptyList()
        // An empty folder still needs a selected tag, so one is synthesized from the folder key.
        // For example, an empty playlist folder labelled "Sets" with key "k1" gives one Playlist
        // tag named "Sets" whose source id is "__folder-empty__:k1", and the labels become
        // ["Sets"].
        val syntheticTags =
            tagMembers.ifEmpty {
                listOf(
                    Tag(
                        source = TagSource.Active(libraryId, "__folder-empty__:$folderKey"),
                        name = folderLabel,
                        type = if (folderKind == LibraryFolderKind.Playlist) TagType.Playlist else TagType.Tag,
                        null,
                    ),
                )
            }
        return listOf(
            FilterRowUi(
                conjunction = null,
                columnId = columnId,
                operator = FilterOperator.IsAny,
                rawValue = folderLabel,
                selectedTags = syntheticTags,
                selectedLabels = syntheticTags.map { it.name },
            ).withRawValue(folderLabel, column),
        )
    }

    /**
     * Prunes rows whose column is no longer in the catalog or that are not filled, and drops
     * groups left with no rows.
     */
    fun retainValidFilters(
        payload: SavedUiFilterPayload?,
        availableTags: List<Tag>,
    ): SavedUiFilterPayload {
        // A null payload is treated as a default payload, so the result is never null.
        val source = payload ?: SavedUiFilterPayload()
        val rows =
            parseRows(source, availableTags, FilterColumnCatalog)
                .filter { row -> FilterColumnCatalog.findColumn(row.columnId)?.let(row::isFilled) == true }
        val advancedRows =
            parseAdvancedRows(source, availableTags, FilterColumnCatalog)
                .filter { row -> FilterColumnCatalog.findColumn(row.columnId)?.let(row::isFilled) == true }
        val groups =
            parseGroups(source, availableTags, FilterColumnCatalog)
                .mapNotNull { group ->
                    val groupRows =
                        group.rows
                            .filter { row -> FilterColumnCatalog.findColumn(row.columnId)?.let(row::isFilled) == true }
                    // For example, a group whose two rows are both unfilled disappears entirely
                    // instead of remaining as an empty group.
                    if (groupRows.isEmpty()) null else group.copy(rows = groupRows)
                }
        // With nothing left in the advanced section, the operator falls back to AllTrue rather
        // than keeping the saved one.
        val operator = if (advancedRows.isEmpty() && groups.isEmpty()) {
            AdvancedGroupOperator.AllTrue
        } else {
            advancedOperator(source)
        }
        // The source payload's icon key is copied onto the rebuilt payload.
        return buildAdvancedPayload(rows, advancedRows, operator, groups).copy(iconResource = source.iconKey)
    }

    /**
     * Packs the current draft UI state into a payload and prunes it with the same rules as a saved
     * filter.
     */
    fun retainValidDraftFilters(
        uiState: FilterUiState,
        availableTags: List<Tag>,
    ): SavedUiFilterPayload =
        retainValidFilters(
            buildAdvancedPayload(
                rows = uiState.filterRows,
                advancedRows = uiState.advancedFilterRows,
                advancedGroupOperator = uiState.advancedGroupOperator,
                advancedGroups = uiState.advancedFilterGroups,
            ),
            availableTags,
        )

    /**
     * True if any of the plain rows, advanced rows or advanced groups is non-empty.
     */
    fun hasAnyRows(payload: SavedUiFilterPayload): Boolean =
        payload.rows.isNotEmpty() ||
            payload.advancedRows.isNotEmpty() ||
            payload.advancedGroups.isNotEmpty()
}

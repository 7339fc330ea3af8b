package com.velnoro.app.ui.shell.contextbar

import com.velnoro.app.ui.screens.tracks.ContextPendingChanges
import com.velnoro.app.ui.screens.tracks.LibraryScope
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterRowUi
import com.velnoro.p3.ui.filterstate.FilterUiState
import com.velnoro.p3.ui.support.formatCount

/** Whether the scope can sync, whether its sync runs now, and why it can't when it can't. */
data class SyncAvailability(val syncEnabled: Boolean, val syncRunning: Boolean, val hint: String? = null)

/** The compact header's sync: shown, startable (none running), and its running badge. */
data class SyncButtons(val showSync: Boolean, val syncEnabled: Boolean, val showBadge: Boolean)

/** The rules of the Library's context bar that hold apart from what draws it. */
object ContextBarRules {
    /**
     * The columns the compact bar leaves out of its count: those of the saved filter shown (they
     * are the scope, not the user's own filters) and, for a source that lives elsewhere, the
     * source column, which the scope already names.
     */
    fun hiddenColumns(filters: List<FilterRowUi>, savedFilter: SavedUiFilterPayload?, remoteSource: Boolean): Set<FilterColumnId> {
        val saved = savedFilter?.rows.orEmpty().mapNotNull { FilterColumnId.fromStorageKey(it.columnId) }.toSet()
        val source = if (remoteSource) setOf(FilterColumnId.Source) else emptySet()
        return filters.map { it.columnId }.filter { it in saved || it in source }.toSet()
    }

    /** The filters set: the bar's rows but the hidden ones, the advanced rows and the groups' rows. */
    fun activeFilterCount(state: FilterUiState, hiddenColumns: Set<FilterColumnId>): Int =
        state.filterRows.count { it.columnId !in hiddenColumns } +
            state.advancedFilterRows.size +
            state.advancedFilterGroups.sumOf { it.rows.size }

    /** Every column already has a row, so there is no filter left to add. */
    fun allFiltersShown(rows: List<FilterRowUi>, columns: List<FilterColumn>, filtersActive: Boolean): Boolean =
        filtersActive && columns.all { column -> rows.any { it.columnId == column.id } }

    /** The open panel closes when its last filter went (and no hint asks for one). */
    fun shouldCollapseFilters(lastCount: Int, count: Int, filtersOpen: Boolean, showFilterHint: Boolean): Boolean =
        filtersOpen && !showFilterHint && lastCount > 0 && count == 0

    /**
     * The whole library, a source (or its folder) and a list sync; hidden and captured tracks
     * don't. The sync runs while the sidebar shows the scope's row (all rows, for the library)
     * syncing.
     */
    fun syncAvailability(scope: LibraryScope, query: String, sidebar: SidebarState): SyncAvailability {
        val enabled = when (scope) {
            LibraryScope.All, is LibraryScope.Folder, is LibraryScope.SharedPlaylist -> true
            is LibraryScope.Other -> scope.scope is TrackScope.SourceScope || scope.scope is TrackScope.PlaylistScope
        }
        val ready = sidebar as? SidebarState.Ready
        val running = ready != null && (query in ready.syncingItemIds || (scope == LibraryScope.All && ready.hasSyncingItems))
        return SyncAvailability(enabled, running, if (enabled) null else "Nothing here syncs")
    }

    /** The compact header's label: the tracks picked, else whether the scope is read only or its source is off. */
    fun contextLabel(
        scope: LibraryScope,
        sourceEnabled: Boolean,
        selectedIds: Set<Long>,
        pendingChanges: ContextPendingChanges,
        readOnly: Boolean,
    ): String? = when {
        selectedIds.isNotEmpty() -> "${selectedIds.size} selected"
        readOnly -> "Read only"
        !sourceEnabled && scope !is LibraryScope.All && pendingChanges.interruptedSourceKeys.isNotEmpty() -> "Interrupted"
        else -> null
    }

    fun syncButtons(availability: SyncAvailability, editable: Boolean): SyncButtons =
        SyncButtons(availability.syncEnabled && editable, !availability.syncRunning, availability.syncRunning)

    /**
     * A folder's line: the tracks the search keeps of the folder's while a search is typed, else
     * the folder's count, else [fallback].
     */
    fun folderStatus(searchText: String, trackCount: Long?, matchCount: Long?, fallback: String?): String? = when {
        searchText.isNotBlank() && matchCount != null -> trackCount?.let { "${formatCount(matchCount)} of ${formatCount(it)} tracks" } ?: tracksLabel(matchCount)
        trackCount != null -> tracksLabel(trackCount)
        else -> fallback
    }

    /** The compact header's line: its first part ("1,204 tracks · 3 h" reads "1,204 tracks"). */
    fun compactStatusLine(line: String): String = line.substringBefore(" · ")

    fun statusLine(line: String): String = line

    private fun tracksLabel(count: Long): String = if (count == 1L) "1 track" else "${formatCount(count)} tracks"
}

/** The sources of [scope] ([sourceId] the key of the one it selects). */
internal fun scopeSources(scope: LibraryScope, sourceId: String?): (SourceInfo) -> Boolean = { info ->
    when {
        sourceId != null -> SourceKeys.keyOf(info.source) == sourceId
        scope is LibraryScope.Other && scope.scope is TrackScope.PlaylistScope -> info.source == scope.scope.tag.source.source
        scope is LibraryScope.Other && scope.scope !is TrackScope.AllSources -> false
        else -> info.status != SourceStatus.Disabled
    }
}

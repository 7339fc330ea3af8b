package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import com.velnoro.app.ui.screens.tracks.ContextBadgeAvailability
import com.velnoro.app.ui.screens.tracks.ContextPendingChanges
import com.velnoro.app.ui.screens.tracks.LibraryScope
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.app.ui.shell.compact.explore.CompactContextBarUiModel
import com.velnoro.app.ui.shell.library.LibraryVisualization
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.mobile.ui.shell.host.CompactSelectionHost
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.p3.ui.filterstate.FilterUiState
import com.velnoro.player.ui.shell.compact.SelectionBar
import com.velnoro.player.ui.shell.compact.SelectionBarState
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListRowKind
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Instant

/** The bar's title and what stands beside and under it. */
data class ContextHeading(val title: String, val subtitle: String?, val detail: String?)

/** What the status lines are made of: the scope's count, its last sync and whether its changes show. */
data class ContextStatusParts(
    val entryPending: Boolean,
    val hasSyncWork: Boolean,
    val searchText: String,
    val countLabel: String?,
    val shared: Boolean,
    val lastSyncText: String?,
    val isSearching: Boolean,
)

/**
 * The filter panel's columns at first: those of the bar's rows and of the saved filter shown,
 * with the source column while a source's sync waits for its changes to be reviewed.
 */
fun defaultVisibleColumns(
    state: FilterUiState,
    savedFilter: SavedUiFilterPayload?,
    sourceId: String?,
    activity: ContextSyncActivity,
): List<FilterColumnId> =
    (state.filterRows.map { it.columnId } +
        savedFilter?.rows.orEmpty().mapNotNull { FilterColumnId.fromStorageKey(it.columnId) } +
        listOfNotNull(FilterColumnId.Source.takeIf { sourceId != null && activity.restoring })).distinct()

fun hasActiveFilters(state: FilterUiState): Boolean =
    state.filterRows.isNotEmpty() || state.advancedFilterRows.isNotEmpty() || state.advancedFilterGroups.any { it.rows.isNotEmpty() }

/** The full bar's source panel: as the user left it, else open while filters are set; the compact bar has none. */
fun shouldShowSourcePanel(compact: Boolean, touched: Boolean, open: Boolean, filtersActive: Boolean, hasFilters: Boolean): Boolean =
    !compact && (if (touched) open else filtersActive)

/** A source whose sync waits for its changes to be reviewed opens with its filters. */
fun shouldOpenFilters(sourceId: String?, reviewWaiting: Boolean): Boolean = sourceId != null && reviewWaiting

/** The sidebar's name of the row [query], else the scope's own. */
fun contextTitle(sidebar: SidebarState, query: String, label: String): String =
    (sidebar as? SidebarState.Ready)?.listItems?.firstOrNull { it.id == query }?.label ?: label

/** A list's heading names the source it lives in beside its title. */
fun contextHeading(query: String, playlists: List<Tag>, title: String): ContextHeading {
    val list = playlists.firstOrNull { query.endsWith(":${it.id}") }
    return ContextHeading(title, list?.source?.source?.displayName, null)
}

/** The bar's identity: its title, and Sync all for the whole library, Sync for a source, folder or list. */
fun contextSummary(
    query: String,
    sidebar: SidebarState,
    scope: LibraryScope,
    title: String,
    subtitle: String?,
    detail: String?,
    playlists: List<Tag>,
    sourceId: String?,
    sources: List<SourceInfo>,
): ContextIdentityModel = ContextIdentityModel(
    title = title,
    titleSuffix = subtitle,
    titleSuffixTooltip = detail,
    syncLabel = when {
        scope == LibraryScope.All -> "Sync all"
        ContextBarRules.syncAvailability(scope, query, sidebar).syncEnabled -> "Sync"
        else -> null
    },
    syncBlocked = sourceId != null && sources.none { SourceKeys.keyOf(it.source) == sourceId },
)

/**
 * The badges under the bar: Review changes while changes wait in the scope's sources, Interrupted
 * after a sync of them stopped midway, and the tracks no source offers now.
 */
fun contextActions(
    scope: LibraryScope,
    selectedIds: Set<Long>,
    playlists: List<Tag>,
    query: String,
    pendingChanges: ContextPendingChanges,
    badgeAvailability: ContextBadgeAvailability?,
    sourceId: String?,
    sources: List<SourceInfo>,
    editable: Boolean,
    availability: SyncAvailability,
): List<ContextBadgeModel> {
    val inScope = scopeSources(scope, sourceId)
    return listOfNotNull(
        ContextBadgeModel("Review changes", opensChangeReview = true)
            .takeIf { editable && pendingChanges.sumPendingChanges(sources, inScope) > 0 },
        ContextBadgeModel("Interrupted", opensSyncAndResolve = true)
            .takeIf { pendingChanges.anyInterrupted(sources, inScope) && !availability.syncRunning },
        badgeAvailability?.takeIf { it.unavailableCount > 0 }?.let { ContextBadgeModel("${it.unavailableCount} unavailable") },
    )
}

fun statusParts(
    entryPending: Boolean,
    hasSyncWork: Boolean,
    searchText: String,
    countLabel: String?,
    shared: Boolean,
    lastSyncText: String?,
    isSearching: Boolean,
): ContextStatusParts = ContextStatusParts(entryPending, hasSyncWork, searchText, countLabel, shared, lastSyncText, isSearching)

/**
 * The lines under the title: the scope's count (Searching… while a search's count comes), the
 * tracks picked, Shared for a shared list, the last sync, and the changes waiting in its sources
 * ("2 changes in 1 source") while there is sync work.
 */
fun statusLines(
    parts: ContextStatusParts,
    scope: LibraryScope,
    selectedIds: Set<Long>,
    playlists: List<Tag>,
    query: String,
    sourceId: String?,
    sources: List<SourceInfo>,
    pendingChanges: ContextPendingChanges,
    now: Instant,
): List<String> {
    if (parts.entryPending) return emptyList()
    val trackScope = when (scope) {
        LibraryScope.All -> TrackScope.AllSources
        is LibraryScope.Other -> scope.scope
        else -> sourceId?.let { TrackScope.SourceScope(it) }
    }
    val changes = trackScope?.takeIf { parts.hasSyncWork }
        ?.let { sourceStatusMessage(it, false, sources, pendingChanges, false) }
    return listOfNotNull(
        if (parts.isSearching) "Searching…" else parts.countLabel,
        "${selectedIds.size} selected".takeIf { selectedIds.isNotEmpty() },
        "Shared".takeIf { parts.shared },
        parts.lastSyncText,
        changes,
    )
}

/**
 * The bar's filter panel: the filter bar over the library's tracks ([LibraryFilterBar], whose
 * chips, field picker, Reset and Save are the panel's), with a hint to add a filter while none is
 * set.
 */
@Composable
fun LibraryFiltersPanel(
    filtering: FilterStateHolder,
    columnsDirty: Boolean,
    showSourcePanel: Boolean,
    query: String,
    playlists: List<Tag>,
    tags: List<Tag>,
    sources: List<SourceInfo>,
    onSourcesPicked: (List<String>) -> Unit,
    columns: List<FilterColumn>,
    filtersActive: Boolean,
    remoteSource: Boolean,
    hiddenColumns: Set<FilterColumnId>,
    showFilterHint: Boolean,
    visibleColumns: List<FilterColumnId>,
    onVisibleColumnsChange: (List<FilterColumnId>) -> Unit,
    sourcePanelOpen: Boolean,
    onSourcePanelToggle: (Boolean) -> Unit,
    viewModel: TrackScreenState,
    onResetColumns: () -> Unit,
    compact: Boolean,
    syncStatus: TrackScreenState.SyncStatus,
    onCloseSheet: () -> Unit,
    scope: CoroutineScope,
    onOpenSheet: () -> Unit,
    onDismiss: () -> Unit,
    filterState: FilterUiState,
    scopeState: TrackScreenState.Scope,
    searchText: String,
) {
    val spacing = TangleDesignSystem.spacing
    Column(Modifier.padding(horizontal = spacing.space24, vertical = spacing.space8), verticalArrangement = Arrangement.spacedBy(spacing.space8)) {
        if (showFilterHint) {
            TangleText("Add a filter to narrow the tracks", style = TangleDesignSystem.typography.caption, color = DesignColors.DarkTheme.DarkPrimary.tone8)
        }
        LibraryFilterBar(filtering, viewModel.tracks)
    }
}

/** The actions under the bar, each opening the review of the scope's changes. */
@Composable
fun ContextActionChips(actions: List<ContextBadgeModel>, onClick: () -> Unit) {
    ContextBadgeRow(actions, onClick, onClick)
}

/** The phone shell's selection bar over the picked tracks, its actions going to [host]. */
@Composable
fun CompactSelectionBar(bar: SelectionBarState, host: CompactSelectionHost) {
    SelectionBar(bar, host::onSelectionAction)
}

/** The compact bar's search row: the search field, and the Filters button with the number set. */
@Composable
fun CompactSearchRow(
    viewModel: TrackScreenState,
    onQueryChange: (String) -> Unit,
    onFollow: (String) -> Unit,
    filterCount: Int,
    onToggleFilters: () -> Unit,
    requester: FocusRequester?,
    onSearch: (() -> Unit)?,
    visualization: LibraryVisualization,
    onVisualization: (LibraryVisualization) -> Unit,
    folderScope: Boolean,
    searchText: String,
    filtersOpen: Boolean,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8), verticalAlignment = Alignment.CenterVertically) {
        ContextBarSearchField(searchText, "Search", viewModel::onQueryChange, Modifier.weight(1f), "context-bar:search", requester, onSearch)
        if (!folderScope) {
            TangleButton(
                label = if (filterCount > 0) "Filters $filterCount" else "Filters",
                onClick = onToggleFilters,
                appearance = if (filtersOpen) TangleButtonAppearance.Tonal else TangleButtonAppearance.Link,
                leadingIcon = null,
                trailingIcon = null,
            )
        }
    }
}

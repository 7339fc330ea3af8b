/*
 * Drives the library screen's context bar. LibraryContextBar collects the view model, filter and
 * sidebar state, and keeps local state for visible columns, the source panel and the filter panel.
 * Most of that local state is keyed by query, so it starts over when the query changes. From this
 * it builds the labels, status lines and action slots. In compact chrome it hands everything to
 * contextBarExplore and returns early; otherwise it renders the full ContextBar. contextBarExplore
 * picks the sort source for the current scope, adds sort options and the store demo to the UI
 * model, and routes each ExploreAction through handleExploreAction to the caller's callbacks or to
 * applySortChange.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SyncInstant
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.LocalFilterSheetCloser
import com.velnoro.p3.ui.components.filters.LocalFilterSheetOpener
import com.velnoro.p3.ui.format.formatSyncInstant
import com.velnoro.app.ui.screens.tracks.LibraryScope
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.shell.compact.explore.CompactContextBarUiModel
import com.velnoro.app.ui.shell.compact.explore.isChangesSummary
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListRowKind
import com.velnoro.mobile.ui.shell.host.LocalCompactSelectionHost
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.app.ui.shell.library.LibraryVisualization
import com.velnoro.playlist.ui.shell.sharedplaylist.rememberSharedPlaylistActions
import com.velnoro.playlist.ui.shell.sharedplaylist.rememberSharedPlaylistRows
import com.velnoro.app.ui.shell.sidebar.LocalSidebarEntries
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.app.ui.shell.sidebar.entryCountLabel
import com.velnoro.app.ui.shell.syncresolve.ChangeReviewRequest
import androidx.compose.runtime.State
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.app.ui.shell.compact.explore.CompactContextBarSurface
import com.velnoro.app.ui.shell.compact.explore.CompactStoreDemoOption
import com.velnoro.app.ui.shell.compact.explore.CompactStoreDemoUiModel
import com.velnoro.app.ui.shell.compact.explore.ExploreAction
import com.velnoro.p3.ui.shell.storedemo.StoreDemoState
import com.velnoro.p3.ui.shell.storedemo.rememberPlaylistStoreDemo
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

// Context bar of the library screen: reads the tracks, filter and sidebar state, derives the
// labels, status lines and sync actions, and lays out either the compact or the full bar.
@OptIn(ExperimentalTime::class)
@Composable
fun LibraryContextBar(
    dependencies: TracksScreenDependencies,
    query: String,
    sidebar: SidebarState,
    visualization: LibraryVisualization,
    onVisualization: (LibraryVisualization) -> Unit,
    onQueryChange: (String) -> Unit = {},
    onFollow: (String) -> Unit = {},
    requester: FocusRequester? = null,
    onSearch: (() -> Unit)? = null,
    onOpen: () -> Unit = {},
    onSelectFilter: (String) -> Unit = {},
    onSourcesChanged: (List<Source>) -> Unit = {},
    onSyncResolve: ((ChangeReviewRequest, (List<Source>) -> Unit) -> Unit)? = null,
    onCopy: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Every flow collected below comes from this view model or from dependencies, so each emission
    // recomposes the bar.
    val viewModel = rememberTrackScreen(dependencies)
    val filtering = dependencies.displayState
    val searchState by viewModel.searchState.collectAsState()
    val matchCount by viewModel.matchCount.collectAsState()
    // Runs on first composition and again on each change of the view model's search text, pushing
    // that text out through onQueryChange.
    LaunchedEffect(searchState.text) {
        onQueryChange(searchState.text)
    }
    val lastSync by viewModel.lastSync.collectAsState()
    val scopeState by viewModel.scopeState.collectAsState()
    val catalog by viewModel.catalog.collectAsState()
    val playlists = catalog.playlists
    val tags = catalog.tags
    val sources = catalog.sources
    val syncStatus by viewModel.syncStatus.collectAsState()
    val savedFilter by viewModel.savedUiFilterPayload.collectAsState()
    val filterState by filtering.state.collectAsState()
    // Keyed on sources and playlists so the callback always applies the picked keys against the
    // current lists, not the ones from an earlier composition.
    val onSourcesPicked = remember(sources, playlists) {
        { picked: List<String> -> filtering.applySourceSelection(sources, playlists, picked) }
    }
    val sidebarEntries = LocalSidebarEntries.current
    // The lookup reads sidebarEntries.value inside derivedStateOf, so it reruns only when that
    // state or a key changes. It yields null when no entry's id equals the query.
    val sidebarEntry by remember(query, sidebarEntries) {
        derivedStateOf { sidebarEntries.value.firstOrNull { it.id == query } }
    }
    val scope = rememberCoroutineScope()
    val openFilterSheet = LocalFilterSheetOpener.current
    val closeFilterSheet = LocalFilterSheetCloser.current
    // Read again at the compact branch below, with the same result.
    val compact = LocalShellChrome.current == ShellChrome.Compact
    // The ShowHiddenTracks column is left out of the generic filter columns. The list is rebuilt
    // only when the filtering instance changes.
    val genericColumns = remember(filtering) {
        filtering.columns().filter { it.id != FilterColumnId.ShowHiddenTracks }
    }
    var selectionMode by remember { mutableStateOf(false) }
    // The set of row ids serves only as a remember key for defaultColumns, so adding or removing a
    // filter row recomputes the defaults.
    val activeKeys = filterState.filterRows.map { it.rowId }.toSet()
    val syncActivity by viewModel.syncActivity.collectAsState()
    val defaultColumns = remember(query, scopeState.selection.sourceId, savedFilter, activeKeys, syncActivity) {
        defaultVisibleColumns(filterState, savedFilter, scopeState.selection.sourceId, syncActivity)
    }
    // The next four states are keyed by query. A new query resets the columns to the current
    // defaults, clears the edited and touched flags, and opens the source panel only if filters
    // are active.
    var visibleColumns by remember(query) { mutableStateOf(defaultColumns) }
    var columnsEdited by remember(query) { mutableStateOf(false) }
    val filtersActive = hasActiveFilters(filterState)
    var sourcePanelOpen by remember(query) { mutableStateOf(filtersActive) }
    var sourcePanelTouched by remember(query) { mutableStateOf(false) }
    // Visible columns follow the defaults only until the user edits them. After that the edit
    // holds until onResetColumns or a query change clears columnsEdited.
    LaunchedEffect(query, defaultColumns, columnsEdited) {
        if (!columnsEdited) {
            visibleColumns = defaultColumns
        }
    }
    // The same follow-until-touched rule for the source panel: while untouched, it is open exactly
    // when filters are active.
    LaunchedEffect(query, filtersActive, sourcePanelTouched) {
        if (!sourcePanelTouched) {
            sourcePanelOpen = filtersActive
        }
    }
    // Each column list emitted by the filtering layer replaces the visible columns and counts as
    // an edit. It also clears sourcePanelTouched, so the panel returns to following filtersActive.
    // The collection restarts when filtering or query changes.
    LaunchedEffect(filtering, query) {
        filtering.columnEvents.collect { columns ->
            visibleColumns = columns
            columnsEdited = true
            sourcePanelTouched = false
        }
    }
    // Hidden columns exist only in compact chrome. The third argument is true when a selected
    // source is not local.
    val hiddenColumns = if (compact) {
        ContextBarRules.hiddenColumns(
            filterState.filterRows,
            savedFilter,
            scopeState.selection.sourceId != null && !scopeState.selection.isLocal,
        )
    } else {
        emptySet()
    }
    // Computed from the filter state together with the hidden set. In full chrome that set is
    // empty.
    val activeFilterCount = ContextBarRules.activeFilterCount(filterState, hiddenColumns)
    // The columns count as dirty only if they were edited and still differ from the defaults.
    // Editing them back to the defaults gives false.
    val columnsDirty = columnsEdited && visibleColumns != defaultColumns
    val showSourcePanel = shouldShowSourcePanel(compact, sourcePanelTouched, sourcePanelOpen, filtersActive, filtersActive)
    // The second argument is true only when the sync status has changes that also need review.
    val opensWithFilters = shouldOpenFilters(
        scopeState.selection.sourceId,
        syncStatus.hasChanges && syncStatus.needsReview,
    )
    // Both flags reset when the query or the selected source changes. The panel starts open when
    // opensWithFilters says so, and the hint starts hidden.
    var filtersOpen by remember(query, scopeState.selection.sourceId) { mutableStateOf(opensWithFilters) }
    var showFilterHint by remember(query, scopeState.selection.sourceId) { mutableStateOf(false) }
    val allFiltersShown = ContextBarRules.allFiltersShown(
        filterState.filterRows.filter { it.columnId !in hiddenColumns },
        genericColumns,
        filtersActive,
    )
    // As soon as every filter is shown, the hint is cleared for good, so it stays hidden even if
    // allFiltersShown turns false later.
    LaunchedEffect(allFiltersShown) {
        if (allFiltersShown) {
            showFilterHint = false
        }
    }
    // Even with showFilterHint set, the hint is not visible while all filters are shown.
    val filterHintVisible = showFilterHint && !allFiltersShown
    if (compact) {
        // Filter count seen on the previous run, to detect changes between runs.
        val lastFilterCount = remember(query) { intArrayOf(activeFilterCount) }
        val applying = filterState.isApplying
        // While filters are applying, the effect returns before the stored count is updated. The
        // next comparison is therefore made against the count from before applying started. For
        // example, 2 before an apply and 0 after means shouldCollapseFilters sees (2, 0).
        LaunchedEffect(activeFilterCount, applying) {
            if (applying) {
                return@LaunchedEffect
            }
            if (ContextBarRules.shouldCollapseFilters(lastFilterCount[0], activeFilterCount, filtersOpen, showFilterHint)) {
                filtersOpen = false
                selectionMode = false
            }
            lastFilterCount[0] = activeFilterCount
        }
    }
    // Each toggle also leaves selection mode. Opening the panel with 0 active filters raises the
    // hint, but the hint still shows only while not all filters are shown.
    val onToggleFilters: () -> Unit = {
        filtersOpen = !filtersOpen
        selectionMode = false
        if (filtersOpen && activeFilterCount == 0) {
            showFilterHint = true
        }
    }
    // The title comes from the sidebar, the query and the selection label. The heading built from
    // it supplies the title, subtitle and detail used by both bar variants.
    val titleText = contextTitle(sidebar, query, scopeState.selection.label)
    val heading = contextHeading(query, catalog.playlists, titleText)
    val summary = remember(
        query, sidebar, scopeState.scope, heading, heading.subtitle, heading.detail,
        catalog.playlists, scopeState.selection.sourceId, catalog.sources,
    ) {
        contextSummary(
            query, sidebar, scopeState.scope, heading.title, heading.subtitle, heading.detail,
            catalog.playlists, scopeState.selection.sourceId, catalog.sources,
        )
    }
    // editable is false only when a matching entry exists and its canAcceptTrackDrop is false. A
    // missing entry, or a sidebar that is not Ready, counts as editable.
    val entry = (sidebar as? SidebarState.Ready)?.listItems?.firstOrNull { it.id == query }
    val editable = entry?.canAcceptTrackDrop != false
    // Destructured below into syncEnabled and syncRunning, and passed whole to the actions and the
    // compact sync buttons.
    val syncAvailability = ContextBarRules.syncAvailability(scopeState.scope, query, sidebar)
    val actions = remember(
        query, scopeState.scope, catalog.selectedIds, catalog.playlists, catalog.pendingChanges,
        catalog.badgeAvailability, scopeState.selection.sourceId, catalog.sources, editable, syncAvailability,
    ) {
        contextActions(
            scopeState.scope, catalog.selectedIds, catalog.playlists, query, catalog.pendingChanges,
            catalog.badgeAvailability, scopeState.selection.sourceId, catalog.sources, editable, syncAvailability,
        )
    }
    // This is false when no sidebar entry matches the query.
    val entryPending = entry?.pending == true
    val remoteSource = scopeState.selection.sourceId != null && !scopeState.selection.isLocal
    // The last sync is rebuilt as a SyncInstant from its time and zone before formatting. The text
    // is null if no sync is recorded.
    val lastSyncText = lastSync?.let { formatSyncInstant(SyncInstant(it.time, it.zone)) }
    // There is sync work either when the status reports changes or when a remote source is
    // selected, even with no changes.
    val hasSyncWork = syncStatus.hasChanges || remoteSource
    // For the count part, the sidebar entry's count label wins. Otherwise a match count is
    // formatted through folderStatus with empty search text. The part is null when neither exists.
    // Clock.System.now() is read on every recomposition.
    val statusTexts = statusLines(
        statusParts(
            entryPending,
            hasSyncWork,
            searchState.text,
            sidebarEntry?.let { entryCountLabel(it) } ?: matchCount?.let { ContextBarRules.folderStatus("", it, null, null) },
            scopeState.scope is LibraryScope.SharedPlaylist,
            lastSyncText,
            searchState.isSearching,
        ),
        scopeState.scope,
        catalog.selectedIds,
        catalog.playlists,
        query,
        scopeState.selection.sourceId,
        catalog.sources,
        catalog.pendingChanges,
        Clock.System.now(),
    )
    val (syncEnabled, syncRunning) = syncAvailability
    // The panel lambda exists only while filtersOpen is true; otherwise the slot is null. Its
    // callbacks feed the local state above: a column change marks an edit, a reset restores the
    // defaults and clears the edit flag so the defaults effect takes over again, a panel toggle
    // marks it touched, and dismiss closes the panel, hides the hint and leaves selection mode.
    val filtersContent: (@Composable () -> Unit)? = if (filtersOpen) {
        {
            LibraryFiltersPanel(
                filtering = filtering,
                columnsDirty = columnsDirty,
                showSourcePanel = showSourcePanel,
                query = query,
                playlists = playlists,
                tags = tags,
                sources = sources,
                onSourcesPicked = onSourcesPicked,
                columns = genericColumns,
                filtersActive = filtersActive,
                remoteSource = remoteSource,
                hiddenColumns = hiddenColumns,
                showFilterHint = filterHintVisible,
                visibleColumns = visibleColumns,
                onVisibleColumnsChange = {
                    visibleColumns = it
                    columnsEdited = true
                },
                sourcePanelOpen = sourcePanelOpen,
                onSourcePanelToggle = {
                    sourcePanelOpen = it
                    sourcePanelTouched = true
                },
                viewModel = viewModel,
                onResetColumns = {
                    visibleColumns = defaultColumns
                    columnsEdited = false
                },
                compact = compact,
                syncStatus = syncStatus,
                onCloseSheet = closeFilterSheet,
                scope = scope,
                onOpenSheet = openFilterSheet,
                onDismiss = {
                    filtersOpen = false
                    showFilterHint = false
                    selectionMode = false
                },
                filterState = filterState,
                scopeState = scopeState,
                searchText = searchState.text,
            )
        }
    } else {
        null
    }
    // This is null when no resolver is given, and callers then fall back to onCopy. The request
    // carries the sources matched by scopeSources for the current scope, plus the tag id when the
    // track scope is a playlist. After resolving, the picked sources are reported and the query's
    // filter is selected again.
    val reviewChanges: (() -> Unit)? = onSyncResolve?.let { resolve ->
        {
            resolve(ChangeReviewRequest(catalog.sources.filter(scopeSources(scopeState.scope, scopeState.selection.sourceId)).map { it.source }, (scopeState.trackScope as? TrackScope.PlaylistScope)?.tag?.id)) { picked ->
                onSourcesChanged(picked)
                onSelectFilter(query)
            }
        }
    }
    // This is null when there are no actions, so the bar leaves the slot empty.
    val actionsContent: (@Composable () -> Unit)? = if (actions.isNotEmpty()) {
        {
            ContextActionChips(actions, reviewChanges ?: onCopy)
        }
    } else {
        null
    }
    if (LocalShellChrome.current == ShellChrome.Compact) {
        // A pending entry shows no status at all. Otherwise an empty status list is replaced by a
        // single "Counting..." line.
        val compactStatus = if (entryPending) emptyList() else statusTexts.ifEmpty { listOf("Counting...") }
        val selectionHost = LocalCompactSelectionHost.current
        // The selection bar is used only while the host reports an active selection. Without a
        // host, or outside selection, selectionContent stays null.
        val selectionBar = selectionHost?.takeIf { it.isSelecting }?.selectionBar
        val selectionContent: (@Composable () -> Unit)? = if (selectionHost != null && selectionBar != null) {
            {
                CompactSelectionBar(selectionBar, selectionHost)
            }
        } else {
            null
        }
        // Folder scope drops the filter slot and flips one flag in the UI model. All scope changes
        // the sync label to "Sync all" and makes the primary action onOpen instead of selecting
        // the query's filter.
        val folderScope = scopeState.scope is LibraryScope.Folder
        val allScope = scopeState.scope == LibraryScope.All
        val sharedPlaylistActions = rememberSharedPlaylistActions(playlists)
        val sharedRows = if (scopeState.scope is LibraryScope.SharedPlaylist) {
            rememberSharedPlaylistRows(sharedPlaylistActions, query)
        } else {
            null
        }
        // The second argument is true only when the selected source id matches the key of a
        // catalog source that is not Disabled. It is false when no source is selected.
        val label = ContextBarRules.contextLabel(
            scopeState.scope,
            scopeState.selection.sourceId?.let { id -> catalog.sources.any { SourceKeys.keyOf(it.source) == id && it.status != SourceStatus.Disabled } } ?: false,
            catalog.selectedIds,
            catalog.pendingChanges,
            !editable,
        )
        val syncButtons = ContextBarRules.syncButtons(syncAvailability, editable)
        contextBarExplore(
            dependencies,
            scopeState.trackScope,
            CompactContextBarUiModel(
                heading.title,
                heading.subtitle,
                label,
                editable && isChangesSummary(label),
                syncButtons.showSync,
                if (allScope) "Sync all" else "Sync",
                !folderScope,
                !syncButtons.syncEnabled,
                syncButtons.showBadge,
                metadataLine = if (folderScope && !entryPending) {
                    // In folder scope the line merges the search text, the entry's track count,
                    // the match count and the first compact status. When entryPending is true,
                    // compactStatus is empty, so the other branch yields null.
                    ContextBarRules.folderStatus(
                        searchState.text,
                        sidebarEntry?.trackCount,
                        matchCount,
                        compactStatus.firstOrNull()?.let { ContextBarRules.compactStatusLine(it) },
                    )
                } else {
                    compactStatus.firstOrNull()?.let { ContextBarRules.statusLine(it) }
                },
                canSelectTracks = selectionHost != null && visualization == LibraryVisualization.Table,
                sharedList = sharedRows,
                isGraph = visualization == LibraryVisualization.Graph,
                activeFilterCount = activeFilterCount,
                filterBarOpen = filtersOpen,
                filterBarHidden = filterHintVisible,
                hasSearchQuery = searchState.text.isNotEmpty(),
            ),
            if (allScope) onOpen else { { onSelectFilter(query) } },
            reviewChanges ?: onCopy,
            { viewModel.toggleSelectionMode(selectionHost) },
            { kind: SharedListRowKind -> sharedPlaylistActions?.performAction(query, kind) },
            onToggleFilters,
            {
                // The search row is the leading slot. It gets the filter count and toggle so it
                // can open the same filter panel as the bar.
                CompactSearchRow(
                    viewModel, onQueryChange, onFollow, activeFilterCount, onToggleFilters, requester,
                    onSearch, visualization, onVisualization, folderScope, searchState.text, filtersOpen,
                )
            },
            (if (!folderScope) filtersContent else null) ?: {},
            selectionContent ?: {},
            modifier,
        )
        // The early return keeps the full bar from also being composed in compact chrome.
        return
    }
    // Sync flags are added only to summaries that carry a sync label. The others pass through
    // unchanged.
    val barSummary = if (summary.syncLabel != null) {
        summary.copy(syncBlocked = !syncEnabled, syncInProgress = syncStatus.running)
    } else {
        summary
    }
    // A pending entry gives an empty list with no "Counting..." line. Folder scope uses the single
    // folderStatus line, or "Counting..." when it is null. Other scopes use the computed lines, or
    // "Counting..." when there are none.
    val statusText = when {
        entryPending -> emptyList()
        scopeState.scope is LibraryScope.Folder -> listOfNotNull(
            ContextBarRules.folderStatus(
                searchState.text,
                sidebarEntry?.trackCount,
                matchCount,
                statusTexts.firstOrNull(),
            ),
        ).ifEmpty { listOf("Counting...") }
        else -> statusTexts.ifEmpty { listOf("Counting...") }
    }
    ContextBar(
        barSummary,
        null,
        statusText,
        searchState.text,
        "Search",
        viewModel::onQueryChange,
        onQueryChange,
        onFollow,
        filtersOpen,
        activeFilterCount,
        {
            // Unlike onToggleFilters, this toggle never raises the filter hint.
            filtersOpen = !filtersOpen
            selectionMode = false
        },
        requester,
        onSearch,
        visualization,
        onVisualization,
        modifier,
        {
            // All scope opens; any other scope selects the filter for the current query.
            if (scopeState.scope == LibraryScope.All) onOpen() else onSelectFilter(query)
        },
        filtersContent,
        actionsContent,
    )
}

/**
 * Builds the compact bar. Each sort change is routed to the playlist or tracks sort holder
 * depending on the track scope. The UI model gains sort options and the store demo, and every
 * ExploreAction is sent through handleExploreAction to the callbacks passed in.
 */
@Composable
private fun contextBarExplore(
    dependencies: TracksScreenDependencies,
    scope: TrackScope,
    uiModel: CompactContextBarUiModel,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    onTertiaryAction: () -> Unit,
    onSharedRowAction: (SharedListRowKind) -> Unit,
    onCloseRequest: () -> Unit,
    leadingSlot: @Composable () -> Unit,
    trailingSlot: @Composable () -> Unit,
    footerSlot: @Composable () -> Unit,
    modifier: Modifier,
) {
    // Both sort flows are collected whatever the scope. Only the one matching the scope is used as
    // the active sort.
    val tracksSortState = dependencies.tracksNavigator.sortFlow.collectAsState()
    val playlistSortState = dependencies.playlistActions.currentSort.collectAsState()
    val isPlaylistScope = scope is TrackScope.PlaylistScope
    // Playlist scope reads the playlist actions' current sort; any other scope reads the tracks
    // navigator's sort flow.
    val activeSort = if (isPlaylistScope) readPendingSortOption(playlistSortState) else readSortOption(tracksSortState)
    val onNavigateUp = ShellChromeLocals.onNavigateUpLocal.current
    // The store demo is always remembered but only shown in playlist scope.
    val playlistStoreDemo = rememberPlaylistStoreDemo()
    val storeDemoState =
        if (isPlaylistScope) {
            playlistStoreDemo
        } else {
            null
        }
    // The lambda captures the scope flag, so a change goes to the same holder the active sort was
    // read from.
    val handleSortChanged = { sortState: SortState ->
        applySortChange(activeSort, isPlaylistScope, dependencies, sortState)
    }
    // Only sortOptions and storeDemo are replaced. storeDemo is null outside playlist scope. Each
    // option's id is the store name, and handleExploreAction matches that name when a store is
    // selected.
    val explore = uiModel.copy(
        sortOptions =
            toCompactSortColumns(activeSort),
        storeDemo =
            storeDemoState?.let { state ->
                CompactStoreDemoUiModel(
                    stores =
                        state.stores.map { store ->
                            CompactStoreDemoOption(
                                id = store.name,
                                label = store.displayName,
                                selected = store == state.store,
                            )
                        },
                    purchaseCount = state.purchaseCount,
                )
            },
    )
    CompactContextBarSurface(
        uiModel = explore,
        onAction = { action ->
            handleExploreAction(
                onSortChanged =
                    handleSortChanged,
                sortState = activeSort,
                onPrimaryAction = onPrimaryAction,
                onSecondaryAction = onSecondaryAction,
                onTertiaryAction = onTertiaryAction,
                onSharedRowAction = onSharedRowAction,
                storeDemo = storeDemoState,
                onCloseRequest = onCloseRequest,
                onNavigateUp = onNavigateUp,
                action = action,
            )
        },
        leadingSlot = leadingSlot,
        modifier = modifier,
        trailingSlot = trailingSlot,
        footerSlot = footerSlot,
    )
}

/**
 * Both readers return the state's current value. Because they are called during composition, the
 * composable that calls them recomposes when the value changes.
 */
private fun readSortOption(state: State<SortState>): SortState {
    return state.value
}

private fun readPendingSortOption(state: State<SortState>): SortState {
    return state.value
}

private fun applySortChange(
    sortState: SortState,
    isPlaylistScope: Boolean,
    dependencies: TracksScreenDependencies,
    sort: SortState,
) {
    // Playlist scope only stages the sort as pending and does not reload; the tracks view applies
    // the sort right away.
    if (isPlaylistScope) {
        dependencies.playlistActions.setSort(sort)
        return
    }
    // The tracks view.
    dependencies.tracksNavigator.setSort(sort)
}

/**
 * A direct mapping from compact-bar actions to callbacks. Sort actions derive a new SortState from
 * the current one before handing it to onSortChanged.
 */
private fun handleExploreAction(
    onSortChanged: (SortState) -> Unit,
    sortState: SortState,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    onTertiaryAction: () -> Unit,
    onSharedRowAction: (SharedListRowKind) -> Unit,
    storeDemo: StoreDemoState?,
    onCloseRequest: () -> Unit,
    onNavigateUp: (() -> Unit)?,
    action: ExploreAction,
) {
    when (action) {
        is ExploreAction.SortOptionSelected ->
            onSortChanged(sortByColumn(sortState, action.optionId))

        is ExploreAction.SortDirectionSelected ->
            onSortChanged(withSortDirection(sortState, action.ascending))

        // SyncAll goes to the primary action, ReviewChanges to the secondary one (the review
        // request or onCopy), and SelectTracks to the tertiary one (selection-mode toggling).
        ExploreAction.SyncAll ->
            onPrimaryAction()
        ExploreAction.ReviewChanges ->
            onSecondaryAction()

        ExploreAction.SelectTracks ->
            onTertiaryAction()

        // When no navigate-up handler is provided, ShowDetails does nothing.
        ExploreAction.ShowDetails ->
            onNavigateUp?.invoke()

        is ExploreAction.SharedListRow ->
            onSharedRowAction(action.kind)

        is ExploreAction.StoreDemoSelected ->
            storeDemo?.let { demo -> demo.stores.firstOrNull { it.name == action.storeId }?.let(demo.onSelect) }
        // Store selection picks the store whose name equals the action's id; an unknown id does
        // nothing. Reset and selection both do nothing outside playlist scope, where storeDemo is
        // null.
        ExploreAction.StoreDemoReset ->
            storeDemo?.onReset?.invoke()

        // LibraryContextBar passes onToggleFilters here, so this action toggles the filter panel
        // rather than only closing it.
        ExploreAction.ToggleFilters -> onCloseRequest()
    }
}

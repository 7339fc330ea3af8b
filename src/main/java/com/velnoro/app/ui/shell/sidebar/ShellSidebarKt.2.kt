package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.playlist.ui.dnd.rememberDragEdgeAutoScroll
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace

@Composable
private fun ColumnScope.ShellSidebarContent(
    ready: SidebarState.Ready,
    searchQuery: String,
    workspace: ShellWorkspace,
    enabled: Boolean,
    onItemSelected: (SidebarAction) -> Unit,
    mode: SidebarMode,
    isSearching: Boolean,
    searchHint: String,
    onModeSelected: (SidebarMode) -> Unit,
    onQueryChanged: (String) -> Unit,
    onExpandedChange: (Boolean) -> Unit,
    chrome: (@Composable (modifier: Modifier, slot: @Composable () -> Unit) -> Unit)?,
    extraContent: @Composable () -> Unit,
    focusRequester: FocusRequester? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    counter: SidebarCounter?,
) {
    val palette = AppTheme.palette
    val sourcesSection = ready.sidebar.sections.firstOrNull { it.id == "sources" }
    val capturedSection = ready.sidebar.sections.firstOrNull { it.id == "captured" }
    val filtersSection = ready.sidebar.sections.firstOrNull { it.id == "filters" }
    val allModeAllLists = sourcesSection?.items?.firstOrNull { it.id == "source:all" }
    val allModeHiddenTracks = sourcesSection?.items?.firstOrNull { it.id == "hidden:tracks" }
    // "source:all" and "hidden:tracks" are drawn as their own rows, so they are dropped here to
    // keep them from showing twice.
    val allModeSources =
        remember(sourcesSection) {
            sourcesSection?.items.orEmpty().filter { it.id != "source:all" && it.id != "hidden:tracks" }
        }
    val mergedListItems =
        remember(ready.model) {
            SidebarItemFilter.excludeFileSources(ready.model)
        }
    val listsScopeFilters = remember { mutableStateOf<Set<ListScopeFilter>>(emptySet()) }
    val filesScopeFilters = remember { mutableStateOf<Set<FileScopeFilter>>(emptySet()) }
    val listState = rememberLazyListState()
    // Shared row index for scroll-to-selection.
    val rowIndex = rememberAllModeSources(allModeSources)
    val editorListBounds = remember { mutableStateOf<Rect?>(null) }
    val fileScopeFilters = filesScopeFilters.value
    val filteredFileItems =
        remember(mergedListItems, fileScopeFilters) {
            mergedListItems.filter { item -> matchesFilter(item, filesScopeFilters.value) }
        }

    val pinnedPlaylist = LocalPinnedItems.current
    val rawPinnedEntries = pinnedPlaylist?.items ?: emptyList()

    val pinnedItems =
        remember(rawPinnedEntries, ready.listItems, ready.model) {
            resolveSidebarItems(rawPinnedEntries, ready.listItems, ready.model)
        }
    // Pinned ids are only tracked in non-search All mode.
    val pinnedIds =
        if (mode == SidebarMode.All && !isSearching) {
            // A LinkedHashSet keeps the pinned order while removing duplicate ids.
            pinnedItems.mapTo(LinkedHashSet()) { it.id }
        } else {
            emptySet()
        }

    val allModeSelectedId = remember { mutableStateOf<String?>(null) }
    // A local All-mode selection that no longer matches the caller's value is dropped.
    LaunchedEffect(searchQuery) {
        if (searchQuery != allModeSelectedId.value) {
            allModeSelectedId.value = null
        }
    }

    if (chrome != null) {
        SidebarChrome(content = chrome)
    }

    // A mode change goes through onModeChanged, which also receives both scope filter states and
    // the query and expansion callbacks.
    SidebarToolbar(
        mode,
        searchHint,
        { selected ->
            onModeChanged(
                mode,
                onModeSelected,
                onQueryChanged,
                onExpandedChange,
                listsScopeFilters,
                filesScopeFilters,
                selected,
            )
        },
        onQueryChanged,
        isSearching = isSearching,
        onExpandedChange = onExpandedChange,
        testTag = "ui-shell:sidebar:toolbar",
    )

    if (!isSearching) {
        when (mode) {
            SidebarMode.Lists -> {
                // The list scope bar only appears when there are list items to filter. The files
                // bar below depends on the merged items in the same way.
                if (ready.listItems.isNotEmpty()) {
                    listSecondaryScopeBar(listsScopeFilters.value) { filter ->
                        toggleListScopeFilter(listsScopeFilters, filter)
                    }
                }
            }
            SidebarMode.Files -> {
                if (mergedListItems.isNotEmpty()) {
                    fileSecondaryScopeBar(filesScopeFilters.value) { filter ->
                        toggleFileScopeFilter(filesScopeFilters, filter)
                    }
                }
            }
            SidebarMode.Filters,
            SidebarMode.All,
            -> Unit
        }
    }

    // While an editor drag is in progress, this scrolls the sidebar list when the pointer nears
    // the edge of editorListBounds. The bounds stay null until SidebarContent reports them.
    rememberDragEdgeAutoScroll(
        editorListBounds = editorListBounds.value,
        enabled = true,
        scrollByFn = { dy -> listState.scrollBy(dy) },
        isEditorDragInProgress = ::isDragInProgress,
    )

    val searchFocusRequester = remember { FocusRequester() }
    // Keyed on searchQuery, so a new value from the caller replaces any local edit. The effect
    // below writes the same value again.
    val localSearchTextState = remember(searchQuery) { mutableStateOf(searchQuery) }
    LaunchedEffect(searchQuery) {
        localSearchTextState.value = searchQuery
    }

    val allListsId = allModeAllLists?.id
    val hiddenTracksId = allModeHiddenTracks?.id
    val capturedItems = capturedSection?.items
    val filterItems = filtersSection?.items
    val listScopeFilters = listsScopeFilters.value
    // The set is recomputed only when one of these keys changes. The ids are taken from the
    // sections at that time, so every input the lambda reads must stay in this key list.
    val visibleIds =
        remember(
            mode,
            isSearching,
            allListsId,
            hiddenTracksId,
            allModeSources,
            capturedItems,
            filterItems,
            ready.listItems,
            mergedListItems,
            listScopeFilters,
            fileScopeFilters,
        ) {
            SidebarItems.visibleItems(
                allModeAllLists?.id,
                allModeHiddenTracks?.id,
                allModeSources.map { it.id },
                capturedSection?.items.orEmpty().map { it.id },
                filtersSection?.items.orEmpty().map { it.id },
                ready.listItems.map { it.id },
                filteredFileItems.map { it.id },
                mode,
                isSearching,
            )
        }

    // In non-search All mode, scroll the selected row into view unless it is already visible.
    LaunchedEffect(searchQuery, mode, isSearching) {
        if (!isSearching && mode == SidebarMode.All) {
            // The pinned block has a single "pinned" row key, so a pinned selection scrolls to
            // that block rather than to the item's own row. A null key means the query is not a
            // row, and nothing scrolls.
            val rowKey =
                (if (pinnedIds.contains(searchQuery)) "pinned" else rowIndex.rowKeyFor(searchQuery))
                    ?: return@LaunchedEffect
            // A row that is already on screen is left in place, so reselecting it does not move
            // the list.
            if (listState.layoutInfo.visibleItemsInfo.any { it.key == rowKey }) {
                return@LaunchedEffect
            }
            // The row ids list the pinned and captured blocks only when they have items, so the
            // index matches the rows actually shown.
            val index =
                rowIndex
                    .buildRowIds(pinnedItems.isNotEmpty(), capturedSection?.items.orEmpty().isNotEmpty())
                    .indexOf(rowKey)
            if (index >= 0) {
                listState.animateScrollToItem(index)
            }
        }
    }

    // Expanded groups reset whenever the query, workspace, mode or search state changes.
    val expansionState = remember(searchQuery, workspace, mode, isSearching) { SidebarExpansionState() }
    CompositionLocalProvider(
        LocalPinnedIds provides pinnedIds,
        LocalSidebarExpansionState provides expansionState,
    ) {
        SidebarContent(
            searchFocusRequester,
            isSearching,
            localSearchTextState,
            visibleIds,
            onItemSelected,
            mode,
            searchHint,
            onExpandedChange,
            palette,
            listState,
            ready,
            searchQuery,
            workspace,
            rowIndex,
            allModeAllLists,
            allModeHiddenTracks,
            enabled,
            extraContent,
            focusRequester,
            counter,
            pinnedItems,
            capturedSection,
            filtersSection,
            pinnedIds,
            filteredFileItems,
            editorListBounds,
            allModeSelectedId,
            listsScopeFilters,
            filesScopeFilters,
        )
    }
    trailingContent?.invoke()
}

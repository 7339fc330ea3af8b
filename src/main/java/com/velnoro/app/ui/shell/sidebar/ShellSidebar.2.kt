package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.app.ui.shell.dialogs.CreateListDialog
import com.velnoro.app.ui.shell.dialogs.CreateListRequest
import com.velnoro.app.ui.shell.dialogs.DialogStateLocal
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace

@Composable
private fun ListsModeContent(
    items: List<ShellSidebarListItem>,
    listScopeFilters: Set<ListScopeFilter>,
    searchText: String,
    selectedKey: String,
    workspace: ShellWorkspace,
    onAction: (SidebarAction) -> Unit
) {
    val dialogRequest = DialogStateLocal.getLocal().current
    val metricsState = SidebarMetricText.getLocalMetricsState().current

    // Null means no create-list dialog is open; dismissing resets it to null.
    var createListDialogState by remember { mutableStateOf<CreateListRequest?>(null) }

    // Keyed on items, filters and metrics state, so a change to any of them rebuilds the derived
    // state; derivedStateOf then recomputes the filter only when state read inside it changes, not
    // on every recomposition.
    val filteredItems by remember(items, listScopeFilters, metricsState) {
        androidx.compose.runtime.derivedStateOf {
            filterVisible(items, listScopeFilters, metricsState)
        }
    }

    SidebarSections.SidebarSection(null) {
        listsModeContent(items, searchText, dialogRequest, { createListDialogState = it }, filteredItems, workspace, selectedKey, onAction, this)
    }

    // The create-list dialog host is composed only when a dialog request is present in the local;
    // with no request, setting createListDialogState shows nothing.
    dialogRequest?.let { req ->
        CreateListDialog.CreateListDialogHost(
            activeRequest = createListDialogState,
            mode = req.mode,
            onDismiss = { createListDialogState = null }
        )
    }
}

@Composable
private fun FilterModeContent(
    items: List<SidebarUiModel.SidebarItem>,
    searchText: String,
    workspace: ShellWorkspace,
    onAction: (SidebarAction) -> Unit,
) {
    SidebarSections.SidebarSection(null) {
        filterModeContent(items, workspace, searchText, onAction, this)
    }
}

@Composable
private fun FilesModeContent(
    items: List<SidebarUiModel.SidebarItem>,
    hasFilesError: Boolean,
    searchText: String,
    workspace: ShellWorkspace,
    onAction: (SidebarAction) -> Unit,
) {
    SidebarSections.SidebarSection(null) {
        filesModeContent(items, hasFilesError, onAction, workspace, searchText, this)
    }
}

@Composable
private fun SearchModeContent(
    state: SidebarState.Ready,
    mode: SidebarMode,
    searchText: String,
    selectedKey: String,
    workspace: ShellWorkspace,
    onAction: (SidebarAction) -> Unit,
) {
    // The query is trimmed and lowercased once here, and every matcher below receives this
    // normalized form; a query of only spaces counts as blank and yields no matches.
    val trimmedSearch = searchText.trim().lowercase()
    val itemMatches = when (mode) {
        SidebarMode.All -> if (trimmedSearch.isBlank()) emptyList() else SidebarItemFilter.filterEntries(state.searchModel, trimmedSearch)
        SidebarMode.Filters -> if (trimmedSearch.isBlank()) emptyList() else SidebarItemFilter.getFilterEntries(state.searchModel).filter { SidebarItemFilter.matchesQuery(it, trimmedSearch) }
        // Files mode keeps only resolvable entries and drops the "source:files" entry itself, so
        // the root files source never shows up as its own match.
        SidebarMode.Files -> if (trimmedSearch.isBlank()) emptyList() else SidebarItemFilter.filterEntries(state.searchModel, trimmedSearch).filter { SidebarItemFilter.isResolvable(it) && it.key != "source:files" }
        else -> emptyList()
    }
    // List labels are matched only in Lists mode; every other mode gets an empty list, and Lists
    // mode in turn falls to the else branch above, so its item matches are always empty.
    val listMatches = if (trimmedSearch.isBlank() || mode != SidebarMode.Lists) {
        emptyList()
    } else {
        state.listItems.filter { it.label.lowercase().contains(trimmedSearch) }
    }
    SidebarSections.SidebarSection(null) {
        searchModeContent(mode, listMatches, itemMatches, trimmedSearch, workspace, selectedKey, onAction, this)
    }
}

@Composable
private fun WorkspaceRowsSection(
    item: SidebarUiModel.SidebarItem,
    parent: SidebarUiModel.SidebarItem,
    searchText: String,
    workspace: ShellWorkspace,
    highlighted: Boolean,
    onAction: (SidebarAction) -> Unit,
    content: @Composable () -> Unit,
    focusTail: FocusRequester? = null,
    descendantCounts: SidebarCounter,
) {
    // While a drag is in progress, rows get the Blocked interaction; the value is read on each
    // recomposition, not remembered.
    val interaction = if (DragState.isDragging()) {
        SidebarUiModel.DragInteraction.Blocked
    } else {
        SidebarUiModel.DragInteraction.Normal
    }
    SidebarSections.SidebarSection(null) {
        workspaceRowsSection(item, workspace, searchText, onAction, interaction, parent, descendantCounts, focusTail, content, highlighted, this)
    }
}

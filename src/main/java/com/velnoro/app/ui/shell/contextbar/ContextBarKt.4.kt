/*
 * Private helpers for the library context bar: composables that draw its item row, selection bar
 * and search row, plus plain functions that route bar events (change review, sorting, explore
 * actions, filter and scope toggles) to callbacks, view models and host state. Screen state
 * arrives as Compose State or MutableState holders, and each helper reads `.value` when it runs,
 * not when it is created. Filter-panel state is shared: `toggleFilterPanel` writes `filtersOpen`,
 * and the search row reads it to show whether filters are open.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.app.ui.screens.tracks.ScopeViewState
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.screens.tracks.TracksCatalogMetaState
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.app.ui.screens.tracks.TracksSearchState
import com.velnoro.player.ui.shell.compact.SelectionBar
import com.velnoro.player.ui.shell.compact.SelectionBarState
import com.velnoro.app.ui.shell.compact.explore.ExploreAction
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListRowKind
import com.velnoro.mobile.ui.shell.host.ShellHostState
import com.velnoro.app.ui.shell.library.LibraryVisualization
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedListBinding
import com.velnoro.p3.ui.shell.storedemo.StoreDemoState
import com.velnoro.app.ui.shell.syncresolve.ChangeReviewRequest

/**
 * Opens the change review for the current scope; once confirmed, the changes go to the library
 * when the whole library is in scope, else to the given playlist.
 */
private fun requestChangeReview(
    scopeState: State<ScopeViewState>,
    catalogMetaState: State<TracksCatalogMetaState>,
    onReviewChanges: (ChangeReviewRequest, (List<*>) -> Unit) -> Unit,
    onApplyToLibrary: (List<*>) -> Unit,
    onApplyToPlaylist: (String) -> Unit,
    playlistId: String,
) {
    // Nothing opens when `changeReviewRequestFor` yields null for this scope and pending sync.
    val request = changeReviewRequestFor(scopeState.value.scope, catalogMetaState.value.pendingSync) ?: return
    // The confirm callback re-reads `scopeState.value` when it runs, so a scope change between
    // request and confirmation changes the target. `playlistId` is the value passed to this call,
    // and the playlist path receives only the id, not the confirmed changes.
    onReviewChanges(request) { changes ->
        if (scopeState.value.scope == TrackScope.All) {
            onApplyToLibrary(changes)
        } else {
            onApplyToPlaylist(playlistId)
        }
    }
}

/** Item row of the library context bar; without a click handler the items are shown as not clickable. */
@Composable
private fun LibraryContextBarItems(
    onItemsClick: (() -> Unit)?,
    items: List<ContextBarItem>,
    onOverflowClick: () -> Unit,
) {
    // For example, three items with a null handler become three copies with `clickable = false`,
    // so the row does not look tappable.
    val shownItems = if (onItemsClick == null) items.map { it.copy(clickable = false) } else items
    // `remember` keeps the same no-op lambda across recompositions instead of creating a new one
    // each time.
    ContextBarItemRow(shownItems, onItemsClick ?: remember { {} }, onOverflowClick)
}

@Composable
private fun LibrarySelectionBar(selectionState: SelectionBarState, hostState: ShellHostState) {
    // Selection actions go straight to the host state's handler.
    SelectionBar(selectionState, hostState::onSelectionAction)
}

private fun openPlaylist(onOpen: (String) -> Unit, playlistId: String) {
    onOpen(playlistId)
}

private fun resetLibraryFilters(viewModel: TrackListViewModel, hostState: ShellHostState?) {
    viewModel.resetFilters()
    // Focusing the library is skipped when there is no host state; the filters are still reset.
    hostState?.setLibraryFocused(true)
}

private fun openSharedListRow(binding: SharedListBinding?, rowId: String, kind: SharedListRowKind) {
    // A null binding makes row clicks do nothing.
    binding?.onRowClick(rowId, kind)
}

@Composable
private fun LibraryContextBarSearch(
    viewModel: TrackListViewModel,
    onSearch: (String) -> Unit,
    onSearchCommit: (String) -> Unit,
    activeFilterCount: Int,
    onToggleFilters: () -> Unit,
    searchFocusRequester: FocusRequester,
    onClearSearch: () -> Unit,
    visualization: LibraryVisualization,
    onVisualizationChange: (LibraryVisualization) -> Unit,
    readOnly: Boolean,
    searchState: State<TracksSearchState>,
    filtersOpen: MutableState<Boolean>,
) {
    // The query comes from `searchState`, while edits go to `viewModel.onQueryChange`. Editing is
    // allowed only when `readOnly` is false, and reading `filtersOpen.value` here recomposes the
    // row when the panel toggles.
    ContextBarSearchRow(
        searchState.value.query,
        "Search",
        viewModel::onQueryChange,
        onSearch,
        onSearchCommit,
        filtersOpen.value,
        activeFilterCount,
        onToggleFilters,
        searchFocusRequester,
        onClearSearch,
        visualization,
        onVisualizationChange,
        !readOnly,
    )
}

/** Toggles the filter panel; closing it also closes the column picker. */
private fun toggleFilterPanel(filtersOpen: MutableState<Boolean>, columnPickerOpen: MutableState<Boolean>) {
    // Flips the flag first so the check below sees the new value.
    filtersOpen.value = !filtersOpen.value
    // For example, open (true) becomes false, so the column picker is closed as well. Opening the
    // panel leaves the picker state unchanged.
    if (!filtersOpen.value) {
        columnPickerOpen.value = false
    }
}

private fun openScopeTarget(
    onOpenLibrary: () -> Unit,
    onOpenPlaylist: (String) -> Unit,
    playlistId: String,
    scopeState: State<ScopeViewState>,
) {
    // Uses the same scope test as the change review: `TrackScope.All` means the whole library, and
    // any other scope opens the playlist.
    if (scopeState.value.scope == TrackScope.All) {
        onOpenLibrary()
    } else {
        onOpenPlaylist(playlistId)
    }
}

/** Applies a newly chosen sort to the grouped or the flat track list, unless it is already the current one. */
private fun applySortOption(
    currentSort: SortState,
    groupedView: Boolean,
    dependencies: TracksScreenDependencies,
    option: SortState,
) {
    // An unchanged sort makes no call. Otherwise it goes to the grouped or the flat list, never to
    // both.
    if (option != currentSort) {
        if (groupedView) {
            dependencies.groupedList.setSort(option)
        } else {
            dependencies.trackList.setSort(option)
        }
    }
}

private fun handleExploreAction(
    onSortChange: (SortState) -> Unit,
    sortState: SortState,
    onShuffle: () -> Unit,
    onPlayAll: () -> Unit,
    onRefresh: () -> Unit,
    onSelectPlaylist: (String) -> Unit,
    storeDemoState: StoreDemoState?,
    onOpenSettings: () -> Unit,
    dependencies: TracksScreenDependencies,
    onFiltersReset: (() -> Unit)?,
    action: ExploreAction,
) {
    // Sort actions build the new state from the current `sortState` plus the chosen field or
    // order, then report it through `onSortChange`.
    when (action) {
        is ExploreAction.SortBy -> onSortChange(sortStateFor(sortState, action.field))
        is ExploreAction.SortOrder -> onSortChange(sortStateFor(sortState, action.order))
        ExploreAction.Shuffle -> onShuffle()
        ExploreAction.PlayAll -> onPlayAll()
        ExploreAction.Refresh -> onRefresh()
        is ExploreAction.SelectPlaylist -> onSelectPlaylist(action.playlistId)
        is ExploreAction.SelectDemoStore -> if (storeDemoState != null) {
            // Stores are matched by name and the first match wins; an unknown name, or a null demo
            // state, does nothing.
            val store = storeDemoState.stores.firstOrNull { it.name == action.storeName }
            if (store != null) {
                storeDemoState.onSelectStore(store)
            }
        }
        // Does nothing if there is no demo state or it has no manage handler.
        ExploreAction.ManageDemoStores -> storeDemoState?.onManageStores?.invoke()
        ExploreAction.OpenSettings -> onOpenSettings()
        ExploreAction.ResetFilters -> {
            // Filters are reset on the flat track list even in grouped view, and only after that
            // is the optional callback notified.
            dependencies.trackList.resetFilters()
            onFiltersReset?.invoke()
        }
    }
}

@Composable
private fun ContextBarTopRowSearch(
    query: String,
    placeholder: String,
    onQueryChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onSearchCommit: (String) -> Unit,
    filtersOpen: Boolean,
    activeFilterCount: Int,
    onToggleFilters: () -> Unit,
    searchFocusRequester: FocusRequester,
    onClearSearch: () -> Unit,
    visualization: LibraryVisualization,
    onVisualizationChange: (LibraryVisualization) -> Unit,
    editable: Boolean,
) {
    // Every argument is passed through unchanged. Unlike `LibraryContextBarSearch`, the caller
    // supplies plain values, the placeholder and the `editable` flag directly.
    ContextBarSearchRow(
        query,
        placeholder,
        onQueryChange,
        onSearch,
        onSearchCommit,
        filtersOpen,
        activeFilterCount,
        onToggleFilters,
        searchFocusRequester,
        onClearSearch,
        visualization,
        onVisualizationChange,
        editable,
    )
}

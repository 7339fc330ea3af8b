package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.app.ui.shell.compact.explore.CompactContextBarSurface
import com.velnoro.app.ui.shell.compact.explore.CompactContextBarUiModel
import com.velnoro.app.ui.shell.compact.explore.CompactStoreDemoOption
import com.velnoro.app.ui.shell.compact.explore.CompactStoreDemoUiModel
import com.velnoro.app.ui.shell.compact.explore.ExploreAction
import com.velnoro.p3.ui.shell.storedemo.StoreDemoState
import com.velnoro.p3.ui.shell.storedemo.rememberPlaylistStoreDemo
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListRowKind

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
    val tracksSortState = dependencies.tracksNavigator.sortFlow().collectAsState()
    val playlistSortState = dependencies.playlistActions.pendingSortFlow().collectAsState()
    val isPlaylistScope = scope is TrackScope.PlaylistScope
    // The sort shown and edited comes from the playlist's pending sort in playlist scope,
    // otherwise from the tracks navigator. Both flows are collected either way so switching scope
    // needs no new subscription.
    val activeSort = if (isPlaylistScope) readPendingSortOption(playlistSortState) else readSortOption(tracksSortState)
    val onNavigateUp = ShellChromeLocals.onNavigateUpLocal.current
    // The store demo is always remembered but only shown in playlist scope.
    val playlistStoreDemo = rememberPlaylistStoreDemo()
    // Outside playlist scope this is null, which hides the store demo section in the UI model and
    // turns every store demo action below into a no-op.
    val storeDemoState =
        if (isPlaylistScope) {
            playlistStoreDemo
        } else {
            null
        }
    // Captures activeSort and scope from this composition, so a sort action routes to whichever
    // source is active when the bar was last composed.
    val handleSortChanged = { sortState: SortState ->
        applySortChange(activeSort, isPlaylistScope, dependencies, sortState)
    }
    val explore = uiModel.copy(
        sortColumns =
            ContextBarSummaries.toCompactSortColumns(activeSort),
        storeDemo =
            storeDemoState?.let { state ->
                CompactStoreDemoUiModel(
                    stores =
                        state.stores.map { store ->
                            CompactStoreDemoOption(
                                name = store.name,
                                code = store.code,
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
                dependencies = dependencies,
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
 * Kept apart from readPendingSortOption although both just read the current value, so each sort
 * source has its own read point.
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
    // the sort right away and reloads so the list reflects it.
    if (isPlaylistScope) {
        dependencies.playlistActions.setPendingSort(sort)
        return
    }
    dependencies.tracksNavigator.setSort(sort)
    dependencies.tracksNavigator.reload()
}

private fun handleExploreAction(
    onSortChanged: (SortState) -> Unit,
    sortState: SortState,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    onTertiaryAction: () -> Unit,
    onSharedRowAction: (SharedListRowKind) -> Unit,
    storeDemo: StoreDemoState?,
    onCloseRequest: () -> Unit,
    dependencies: TracksScreenDependencies,
    onNavigateUp: () -> Unit,
    action: ExploreAction,
) {
    when (action) {
        is ExploreAction.SortToggled ->
            onSortChanged(action.column.toSortState(sortState.direction))

        is ExploreAction.SortDirectionChanged ->
            onSortChanged(sortState.withDirection(action.direction))

        ExploreAction.Primary ->
            onPrimaryAction()
        ExploreAction.Secondary ->
            onSecondaryAction()

        ExploreAction.Tertiary ->
            onTertiaryAction()

        ExploreAction.NavigateUp ->
            onNavigateUp()

        is ExploreAction.SharedRow ->
            onSharedRowAction(action.row)

        ExploreAction.StoreDemoAction ->
            storeDemo?.onAction?.invoke(StoreDemoPlaylistAction.BarSecondary)

        ExploreAction.StoreDemoRefreshStats ->
            storeDemo?.refreshStats?.invoke()
        ExploreAction.StoreDemoDismissError ->
            storeDemo?.dismissError?.invoke()
        ExploreAction.StoreDemoDismissSuccess ->
            storeDemo?.dismissSuccess?.invoke()
        ExploreAction.StoreDemoDismissUpsell ->
            storeDemo?.dismissUpsell?.invoke()
        is ExploreAction.StoreDemoSelectStore ->
            storeDemo?.selectStore?.invoke(action.index)

        // Clearing all special parents loads data and then leaves for the explore destination,
        // unlike clearing a single parent, which stays and reloads the tracks list.
        ExploreAction.ClearSpecialParents -> {
            dependencies.specialParentControls.clearAndLoad()
            dependencies.shellNavigator.navigateToExplore()
        }

        is ExploreAction.ClearSpecialParent -> {
            dependencies.specialParentControls.clear(action.parentType)
            dependencies.tracksNavigator.reload()
        }

        is ExploreAction.FocusPlayingRoot ->
            dependencies.specialParentControls.focusPlayingRoot(

                action.root,
            )

        ExploreAction.RegimeRemove ->
            dependencies.tracksNavigator.removeRegime()


        ExploreAction.Dismiss -> onCloseRequest()
        is ExploreAction.MetadataChip -> {
            // Chips without a tap target are ignored, so tapping them does nothing.
            if (action.chip.tap != null) {
                dependencies.tracksNavigator.applyMetadataTap(action.chip.tap.toDomainForExplore())
            }
        }

        // Same as ClearSpecialParent, fixed to the favorite header parent type.
        ExploreAction.FavoritesParentRemove -> {
            dependencies.specialParentControls.clear(ParentType.FAVORITE_HEADER)
            dependencies.tracksNavigator.reload()
        }

        // These playlist and queue actions are handled nowhere in this bar; they are listed so the
        // when stays exhaustive.
        ExploreAction.PlaylistPrimary ->
            Unit

        ExploreAction.PlaylistSecondary ->
            Unit

        ExploreAction.PlaylistTertiary ->
            Unit

        ExploreAction.QueueContextTertiary -> Unit
    }
}

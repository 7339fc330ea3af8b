package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.velnoro.app.R
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace

/**
 * The default is a provider that returns a no-op, so reading this with no provider installed does
 * nothing instead of failing.
 */
internal val LocalSidebarAction = staticCompositionLocalOf<() -> () -> Unit> { { {} } }

internal val LocalSidebarStyle = staticCompositionLocalOf<SidebarState.Ready?> { null }

private fun Modifier.dismissOnOutsideTap(
    onDismiss: () -> Unit,
): Modifier = pointerInput(onDismiss) {
    awaitEachGesture { awaitTapThenInvoke(onDismiss) }
}

@Composable
private fun ListSecondaryScopeBar(
    activeFilters: Set<ListScopeFilter>,
    onToggle: (ListScopeFilter) -> Unit,
) {
    SidebarSecondaryScopeBar(SidebarSecondaryScopeMode.Lists) {
        listOf(ListScopeFilter.All, ListScopeFilter.Pinned, ListScopeFilter.Trash).forEach { filter ->
            SidebarScopePill(
                active = filter in activeFilters,
                onClick = { onToggle(filter) },
            ) {
                when (filter) {
                    ListScopeFilter.All -> ScopeChipLabel(R.string.filters_secondary_scope_all)
                    ListScopeFilter.Pinned -> ScopeChipLabel(R.string.filters_secondary_scope_pinned_items)
                    ListScopeFilter.Trash -> ScopeChipLabel(R.string.filters_secondary_scope_trash)
                }
            }
        }
    }
}

@Composable
private fun FileSecondaryScopeBar(
    activeFilters: Set<FileScopeFilter>,
    onToggle: (FileScopeFilter) -> Unit,
) {
    SidebarSecondaryScopeBar(SidebarSecondaryScopeMode.Files) {
        listOf(
            FileScopeFilter.Pdf,
            FileScopeFilter.Images,
            FileScopeFilter.Screenshots,
            FileScopeFilter.Trash,
        ).forEach { filter ->
            SidebarScopePill(
                active = filter in activeFilters,
                onClick = { onToggle(filter) },
            ) {
                when (filter) {
                    FileScopeFilter.Pdf -> ScopeChipLabel(R.string.secondary_scope_pdfs)
                    FileScopeFilter.Images -> ScopeChipLabel(R.string.secondary_scope_images)
                    FileScopeFilter.Screenshots -> ScopeChipLabel(R.string.secondary_scope_screenshots)
                    FileScopeFilter.Trash -> ScopeChipLabel(R.string.secondary_scope_trash)
                }
            }
        }
    }
}

/**
 * Flips membership of one filter: present is removed, absent is added, so a repeated tap undoes
 * the previous one. Returns a new set and leaves the receiver unchanged.
 */
private fun <T> Set<T>.toggled(filter: T): Set<T> =
    if (contains(filter)) this - filter else this + filter

/**
 * True only when the list is empty and neither a filter nor a search is active. An empty list
 * caused by a filter or search does not count as unfiltered.
 */
fun List<SidebarUiModel.SidebarItem>.isUnfiltered(filterActive: Boolean, searchActive: Boolean): Boolean =
    isEmpty() && !filterActive && !searchActive

@Composable
private fun SidebarModeColumn(
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemGap),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
private fun rememberAllModeSources(list: List<SidebarUiModel.SidebarItem>): SidebarRowIndex {
    val style = LocalSidebarStyle.current
    val groups = remember(list) { groupSourceEntries(list) }
    val selectionMap = remember { mutableStateMapOf<String, Boolean>() }
    val previousIds = remember { mutableStateSetOf<String>() }
    // With no style provided, the local default is null, so new source roots do not animate.
    val animate = style?.isAnimateNewSourceRoots ?: false
    // Rebuilt only when the grouped sources or the animate flag change, so SideEffect gets the
    // same lambda instance between those changes.
    val syncEffect = remember(groups, animate) {
        { syncSelectionState(groups, selectionMap, animate, previousIds) }
    }
    // Runs after every successful composition, so the selection map and previous ids are synced
    // with the current groups before the next frame uses them.
    SideEffect(syncEffect)
    return SidebarRowIndex(groups, selectionMap, previousIds, animate)
}

private fun populateSidebarList(
    scope: LazyListScope,
    sourceIndex: SidebarRowIndex,
    promo: @Composable () -> Unit,
    pinnedItems: List<CombineSuggestionModel>,
    itemRows: List<SidebarUiModel.SidebarItem>,
    filterRows: List<SidebarUiModel.SidebarItem>,
    activeSearch: String,
    selection: ShellWorkspace,
    id: Set<String>,
    filterActive: Boolean,
    on: (String, Boolean) -> Unit,
    onAction: (SidebarAction) -> Unit,
) {
    // Ids of every source, child and row shown in the list.
    val ids = buildSet {
        sourceIndex.groups.forEach { group ->
            add(group.source.id)
            sourceIndex.childrenOf(group).forEach { child -> add(child.id) }
        }
        itemRows.forEach { add(it.id) }
        filterRows.forEach { add(it.id) }
    }
    // The same callbacks are bound with the flag set to true for pinned selection and to false for
    // the other rows.
    val handleSelect = bindStringBooleanCallback(on, onAction, true)
    val handleAction = bindStringBooleanCallback(on, onAction, false)

    // Every item is keyed with a stable string or a derived key, so LazyColumn keeps item state
    // and scroll position when rows are inserted or removed. The keys must be unique across the
    // whole list.
    scope.item(key = "workspace") { LazyItemBox(promo, this) }

    if (pinnedItems.isNotEmpty()) {
        scope.item(key = "pinned") {
            ListItemsSection(pinnedItems, selection, activeSearch, filterActive, ids, handleSelect, this)
        }
    }

    scope.item(key = "sources-header", content = ShellSidebarComposables.sourcesHeaderLambda)

    // An empty sources list shows an action box in place of any groups.
    if (sourceIndex.groups.isEmpty()) {
        scope.item(key = "sources-empty") {
            ActionBox(onAction, this)
        }
    }

    // Each group is added as a header item followed by one item per child. The child keys combine
    // the group and the child, so a child listed under two groups does not clash.
    sourceIndex.groups.forEachIndexed { position, group ->
        scope.item(key = sourceKey(group.source.id)) {
            SourceGroupRow(group, sourceIndex, handleAction, position, id, filterActive, selection, activeSearch, this)
        }
        val children = sourceIndex.childrenOf(group)
        scope.items(
            count = children.size,
            key = { index -> itemKey(group, children[index]) },
            contentType = { null },
        ) { i ->
            val child = children[i]
            Box(
                modifier = sidebarItemModifier(this@items),
                contentAlignment = Alignment.TopStart,
            ) {
                SidebarItemRow(
                    item = child,
                    isSelected = isItemSelectedInSet(id, filterActive, selection, activeSearch, child.id),
                    onAction = handleAction,
                )
            }
        }
    }

    if (itemRows.isNotEmpty()) {
        scope.item(key = "captured") {
            capturedSection(itemRows, handleAction, id, filterActive, selection, activeSearch, this)
        }
    }

    // The filters section is always added, even when filterRows is empty, unlike the pinned and
    // captured sections.
    scope.item(key = "filters") {
        filtersSection(filterRows, handleAction, id, filterActive, selection, activeSearch, this)
    }
}

package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleChipSize
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.app.ui.shell.sidebar.SidebarState
import java.util.Locale

private fun dispatchListFilter(onToggle: (ListScopeFilter) -> Unit, filter: ListScopeFilter) =
  onToggle(filter)

@Composable
private fun ListSecondaryScopeBar(
  scopeFilters: Set<ListScopeFilter>,
  onToggleScopeFilter: (ListScopeFilter) -> Unit,
) {
  // One chip per enum entry, in declaration order; the set only decides which chips show as
  // selected.
  ListScopeFilter.entries.forEach { filter ->
    val label: String = filter.label()
    val selected: Boolean = scopeFilters.contains(filter)
    // Keyed on both the callback and the filter so each chip keeps a stable click lambda across
    // recompositions and gets a new one only when either changes.
    val curried: () -> Unit = remember(onToggleScopeFilter, filter) {
      { dispatchListFilter(onToggleScopeFilter, filter) }
    }
    val selectedChip: Boolean = scopeFilters.contains(filter)
    // Locale.ROOT keeps the test tag the same on every device locale; with a locale-sensitive
    // lowercase, names containing "I" would differ under Turkish.
    val formatted: String = filter.name.lowercase(Locale.ROOT)
    TangleChip(
      label = label,
      selected = selected,
      onClick = curried,
      size = TangleChipSize.ExtraSmall,
      selectedChip = selectedChip,
      testTag = "ui-shell:sidebar:toolbar:scope:" + formatted,
    )
  }
}

private fun dispatchFileFilter(onToggle: (FileScopeFilter) -> Unit, filter: FileScopeFilter) =
  onToggle(filter)

@Composable
private fun FileSecondaryScopeBar(
  scopeFilters: Set<FileScopeFilter>,
  onToggleScopeFilter: (FileScopeFilter) -> Unit,
) {
  FileScopeFilter.entries.forEach { filter ->
    val label: String = filter.label()
    val selected: Boolean = scopeFilters.contains(filter)
    val curried: () -> Unit = remember(onToggleScopeFilter, filter) {
      { dispatchFileFilter(onToggleScopeFilter, filter) }
    }
    val selectedChip: Boolean = scopeFilters.contains(filter)
    val formatted: String = filter.name.lowercase(Locale.ROOT)
    TangleChip(
      label = label,
      selected = selected,
      onClick = curried,
      size = TangleChipSize.ExtraSmall,
      selectedChip = selectedChip,
      testTag = "ui-shell:sidebar:toolbar:scope:" + formatted,
    )
  }
}

// Drops cached children of sources that no longer exist, caches every non-empty
// child list, and marks all sources as loaded when children are not seeded.
private fun syncSelectionState(
  sourceGroups: List<SidebarSourceGroup>,
  loadedChildrenBySource: SnapshotStateMap<String, List<SidebarUiModel.SidebarItem>>,
  loadedChildSourceIds: SnapshotStateSet<String>,
  seedLoadedChildrenFromModel: Boolean,
) {
  val sourceIds: Set<String> = sourceGroups.map { it.source.id }.toSet()
  // Collect keys into a list before removing, so the snapshot map is not changed while its key set
  // is being iterated.
  val stale: List<String> = loadedChildrenBySource.keys.filterNot { sourceIds.contains(it) }
  stale.forEach { key -> loadedChildrenBySource.remove(key) }
  // An empty child list never overwrites a cached one, so children fetched earlier survive a model
  // update that arrives without them.
  sourceGroups.forEach { group ->
    if (group.children.isNotEmpty())
      loadedChildrenBySource.put(group.source.id, group.children)
  }
  // When children are not seeded from the model, every current source counts as loaded at once;
  // sources dropped as stale above are not removed from this set.
  if (!seedLoadedChildrenFromModel) {
    sourceGroups.forEach { group -> loadedChildSourceIds.add(group.source.id) }
  }
}

@Composable
private fun LazyItemBox(scope: LazyItemScope, content: @Composable () -> Unit) = Box(
  lazyItemModifier(scope),
  Alignment.TopStart,
) {
  content()
}

@Composable
private fun ListItemsSection(
  topLevelItems: List<SidebarUiModel.SidebarItem>,
  state: SidebarState.Ready,
  query: String,
  seedLoadedChildrenFromModel: Boolean,
  scopeFilters: Set<FileScopeFilter>,
  onSelect: (SidebarUiModel.SidebarItem) -> Unit,
  scope: LazyItemScope,
) {
  // The predicate is rebuilt whenever the filters, seeding flag, state or query change, so
  // selection is always judged against current inputs.
  val curried: (String) -> Boolean = remember(
    seedLoadedChildrenFromModel,
    scopeFilters,
    state,
    query,
  ) {
    { id: String -> isItemSelected(scopeFilters, seedLoadedChildrenFromModel, state, query, id) }
  }
  TopLevelItemList(
    topLevelItems,
    curried,
    onSelect,
    lazyItemModifier(scope).padding(top = TangleDesignSystem.spacing.medium),
  )
}

private fun dispatchDefaultAction(action: (SidebarAction) -> Unit) = action(SidebarAction.ButtonPressed)

@Composable
private fun ActionBox(
  action: (SidebarAction) -> Unit,
  scope: LazyItemScope,
) = Box(lazyItemModifier(scope).padding(top = TangleDesignSystem.spacing.small)) {
  val curried: () -> Unit = remember(action) { { dispatchDefaultAction(action) } }
  SidebarActionButton(curried)
}

@Composable
private fun SidebarItemRow(
  item: SidebarSourceGroup,
  selectableRow: SidebarRowIndex,
  onSelect: (SidebarUiModel.SidebarItem) -> Unit,
  depth: Int,
  scopeFilters: Set<FileScopeFilter>,
  seedLoadedChildrenFromModel: Boolean,
  state: SidebarState.Ready,
  query: String,
  scope: LazyItemScope,
) {
  val isFocused: Boolean =
    isItemSelected(scopeFilters, seedLoadedChildrenFromModel, state, query, item.source.id)
  val itemModifier: Modifier = lazyItemModifier(scope)
  SidebarItemRowContent(
    item = item,
    selectableRow = selectableRow,
    isFocused = isFocused,
    onSelect = onSelect,
    modifier = itemModifier.padding(
      top = if (depth == 0) TangleDesignSystem.spacing.small else TangleDesignSystem.spacing.extraSmall,
    ),
  )
}

private fun itemKey(
  item: SidebarSourceGroup,
  child: SidebarUiModel.SidebarItem,
): Any = childItemKey(item.source.id, child.id)

@Composable
private fun SidebarItemList(
  items: List<SidebarUiModel.SidebarItem>,
  onSelect: (SidebarUiModel.SidebarItem) -> Unit,
  scopeFilters: Set<FileScopeFilter>,
  currentSources: Boolean,
  sourceGroups: SidebarState.Ready,
  sidebarQuery: String,
  scope: ColumnScope,
) {
  // Selection is checked per item on each composition; nothing here is remembered.
  items.forEach { item ->
    val isFocused: Boolean = isItemSelected(scopeFilters, currentSources, sourceGroups, sidebarQuery, item.id)
    SidebarItemEntry(
      item = item,
      isFocused = isFocused,
      onSelect = onSelect,
    )
  }
}

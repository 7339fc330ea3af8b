package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.shell.dialogs.TangleSaveFilterDialog
import com.velnoro.p3.ui.components.filters.FilterCatalogFlows
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.p3.ui.support.formatTrackSummary
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The library's filter bar, over its tracks table: [ContextFilterBar] on the rows of
 * [filterState], which narrows [tracks]' table, with the library's lists, sources and saved
 * filters to pick from and the count of the tracks it keeps. "Save as new" asks for a name and an
 * icon in the save-filter dialog. The advanced filter (its rows and groups of rows, joined by all, any or none) edits the
 * filter state's advanced rows.
 */
@Composable
fun LibraryFilterBar(
    filterState: FilterStateHolder,
    tracks: TrackListViewModel,
    modifier: Modifier = Modifier,
    catalogFlows: FilterCatalogFlows = koinInject(),
) {
    val ui by filterState.state.collectAsState()
    val currentFilter by filterState.currentFilter.collectAsState()
    val catalog by tracks.tagListState.collectAsState()
    val summary by tracks.summary.collectAsState()
    val exposedColumns = remember { mutableStateListOf<FilterColumnId>() }
    var fieldPickerOpen by remember { mutableStateOf(false) }
    var advancedExposed by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf<String?>(null) }
    var nameTaken by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val hasRows = ui.activeChips.isNotEmpty()
    val current = currentFilter
    val state = ContextFilterBarState(
        contextKey = filterState.contextKey,
        filterUiState = ui,
        filterCatalogController = catalogFlows,
        allTags = catalog.allTags,
        localSources = catalog.sourceInfos.map { it.source.type.name }.distinct(),
        savedFilters = catalog.savedFilters,
        currentSavedFilterId = current?.id,
        resolveSavedFilterNodes = { ids -> filterState.savedFilterNodes(ids, catalog.savedFilters, catalog.allTags) },
        availableColumns = filterState.columns(),
        exposedColumns = exposedColumns.toList(),
        advancedFilterExposed = advancedExposed,
        hasAdvancedFilterConditions = ui.advancedFilterRows.isNotEmpty() || ui.advancedFilterGroups.isNotEmpty(),
        advancedFilterExcluded = ui.isAdvancedFilterExcluded,
        fieldPickerOpen = fieldPickerOpen,
        canResetFilter = hasRows || current != null || exposedColumns.isNotEmpty(),
        canSaveFilter = hasRows,
        canOverwriteCurrentFilter = current != null && !current.isBuiltIn && ui.isDirty,
        matchCountLabel = summary?.takeIf { hasRows || current != null }?.let(::formatTrackSummary),
        isSavedFilterScope = current != null,
        noMatchesStateOffersReset = hasRows,
        pageScopeRowIds = ui.filterRows.map { it.rowId }.toSet(),
        compactPickerOnly = false,
    )
    val callbacks = ContextFilterBarCallbacks(
        onFieldPickerToggle = { fieldPickerOpen = !fieldPickerOpen },
        onFieldPickerDismiss = { fieldPickerOpen = false },
        onExposeColumn = { if (it !in exposedColumns) exposedColumns += it },
        onUnexposeColumn = { exposedColumns -= it },
        onRemoveFilter = { rowId ->
            ui.filterRows.firstOrNull { it.rowId == rowId }?.let { exposedColumns -= it.columnId }
            filterState.removeFilter(rowId)
        },
        onSetColumnExcluded = filterState::setFilterColumnExcluded,
        onSetFilterOperator = filterState::setFilterOperator,
        onSetTextFilterValue = filterState::setTextFilterValue,
        onSetMultiSelectFilter = filterState::setMultiSelectFilter,
        onExposeAdvancedFilter = { advancedExposed = true },
        onOpenAdvancedFilter = { filterState.setAdvancedFilterOpen(true) },
        onCloseAdvancedFilter = { filterState.setAdvancedFilterOpen(false) },
        onUnexposeAdvancedFilter = {
            advancedExposed = false
            filterState.clearAdvancedFilter()
        },
        onSetAdvancedFilterExcluded = filterState::setAdvancedFilterExcluded,
        onAddAdvancedPendingRow = filterState::addAdvancedRow,
        onUpdateAdvancedPendingRow = filterState::updateAdvancedRow,
        onRemoveAdvancedPendingRow = filterState::removeAdvancedRow,
        onSetAdvancedGroupOperator = filterState::setAdvancedGroupOperator,
        onSetAdvancedGroupFilterGroupOperator = filterState::setAdvancedFilterGroupOperator,
        onAddAdvancedFilterGroup = filterState::addAdvancedFilterGroup,
        onRemoveAdvancedFilterGroup = filterState::removeAdvancedFilterGroup,
        onAddAdvancedGroupPendingRow = filterState::addAdvancedGroupRow,
        onUpdateAdvancedGroupPendingRow = { _, row, node -> filterState.updateAdvancedRow(row, node) },
        onRemoveAdvancedGroupPendingRow = { _, rowId -> filterState.removeAdvancedRow(rowId) },
        onResetFilter = {
            exposedColumns.clear()
            filterState.resetFilter()
        },
        onSaveFilter = { current?.let { scope.launch { filterState.saveFilter(it.name) } } },
        onSaveFilterAsNew = {
            newName = ""
            nameTaken = false
        },
        onSetAdvancedBetweenGroupsOperator = filterState::setAdvancedGroupOperator,
        onSetAdvancedRootRowsOperator = filterState::setAdvancedGroupOperator,
        onCompactPickerOnlyAbandoned = {},
    )
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8)) {
        ContextFilterBar(state, callbacks)
        newName?.let { name ->
            TangleSaveFilterDialog(
                filterName = "Save filter",
                initialName = name,
                initialIcon = null,
                subtitle = "A saved filter has this name".takeIf { nameTaken },
                onDismiss = { newName = null },
                onSave = { chosen, icon ->
                    scope.launch { if (filterState.saveFilterAsNew(chosen, icon)) newName = null else nameTaken = true }
                },
            )
        }
    }
}

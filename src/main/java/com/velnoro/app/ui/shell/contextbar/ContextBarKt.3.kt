/*
 * Assembles the library context bar by reading the active filters, sort selection, track-list
 * metadata and toolbar flags, then passing one ContextFilterBarState and one
 * ContextFilterBarCallbacks to ContextFilterBar. Every value in the state is derived on each call
 * from the parameters, so the bar always reflects what those holders contain at that moment. The
 * callbacks send user actions back in two ways. Many go straight to FilterStateHolder methods.
 * Others call local helpers that update the MutableState flags the caller owns, such as selected
 * columns, dialog visibility and panel-open state. Data therefore moves from the holders into the
 * bar, and user actions go back out through the callbacks.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.p3.ui.filterstate.FilterUiState
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TracksCatalogMetaState
import com.velnoro.app.ui.screens.tracks.TracksFilterToolbarUiState
import kotlinx.coroutines.CoroutineScope

// Builds the library context bar: derives the filter bar's state from the catalog, filter and
// track state, then hands it to the filter bar together with its callbacks.
@Composable
private fun LibraryContextBar(
    filterHolder: FilterStateHolder,
    sortMenuOpen: Boolean,
    optionsMenuOpen: Boolean,
    sortLabel: String,
    alphaKeys: List<String>,
    sortPrimaryOptions: List<FilterColumnId>,
    sortDirectionOptions: List<String>,
    onTracksSortPrimaryChanged: (FilterColumnId) -> Unit,
    sortActionLabels: List<String>,
    sortShowDirectionInLabel: Boolean,
    sortSelectionEnabled: Boolean,
    sortSelectedKeys: Set<String>,
    optionsActionsEnabled: Boolean,
    selectedColumns: MutableState<List<FilterColumnId>>,
    showFilterEditor: MutableState<Boolean>,
    showFilterDialog: MutableState<Boolean>,
    advancedFilterExcluded: MutableState<Boolean>,
    trackVm: TrackListViewModel,
    tracksKeys: List<String>,
    screenIsLoading: Boolean,
    trackListHasExclusions: Boolean,
    trackFilterState: State<TracksFilterToolbarUiState>,
    onClearSelection: () -> Unit,
    scope: CoroutineScope,
    closeSheet: () -> Unit,
    sortPanelOpen: MutableState<Boolean>,
    optionsPanelOpen: MutableState<Boolean>,
    activeFiltersState: State<FilterUiState>,
    trackSelection: State<SortState>,
    trackMetadataEditMode: MutableState<Boolean>,
    trackListState: State<TracksCatalogMetaState>,
) {
    // Snapshot of the current filter UI state. It is placed in the bar state as is, while later
    // lines read single fields from the same state again.
    val fs = readActiveFilters(activeFiltersState)
    // The catalog belongs to the filter holder, not to the track view model, so the filter and
    // sort choices come from the holder's data.
    val c = filterHolder.catalog
    // Only the key of the primary sort entry is forwarded; any secondary ordering in the sort
    // state is not passed to the bar here.
    val sel = readTrackSelection(trackSelection).primary.key
    val selectedCols = getSelectedColumns(selectedColumns)
    // This comes from showFilterDialog, not showFilterEditor. It tells whether the filter dialog
    // is currently the active editor.
    val editingFilter = isFilterEditing(showFilterDialog)
    // The exclusion flag is read from the active filter state, not from the advancedFilterExcluded
    // parameter. The parameter is only handed to the edit and submit callbacks below.
    val edFilterExcl = readActiveFilters(activeFiltersState).isAdvancedFilterExcluded
    val tmEdit = isOpen(trackMetadataEditMode)
    // Reset is offered whenever either menu is open, even if the toolbar reports nothing to reset.
    // For example, canResetFilter false with sortMenuOpen true gives true.
    val canReset = readTrackFilter(trackFilterState).canResetFilter || sortMenuOpen || optionsMenuOpen
    val canSave = readTrackFilter(trackFilterState).canSaveFilter
    val canOver = readTrackFilter(trackFilterState).canOverwriteCurrentFilter
    // The count text comes from the track list counts. This value is the one shown in the bar
    // state.
    val lastCount = ContextBarSummaries.primaryCountText(readTrackListUiState(trackListState).counts)
    // This is built with the same call and input as lastCount, but it is used only as input to the
    // empty-hint decision below.
    val filtCount = ContextBarSummaries.primaryCountText(readTrackListUiState(trackListState).counts)
    // The status text is one of the inputs to the empty-hint decision; the bar does not display
    // it.
    val behavior = readTrackListUiState(trackListState).statusText
    // Total number of filter rows: plain rows, advanced root rows and the rows of every advanced group.
    val emptyHint = ContextBarSummaries.shouldShowEmptyHint(
        filtCount,
        behavior,
        readTrackFilter(trackFilterState).hasActiveFilter,
        readActiveFilters(activeFiltersState).filterRows.size +
            readActiveFilters(activeFiltersState).advancedFilterRows.size +
            readActiveFilters(activeFiltersState).advancedFilterGroups.sumOf { group -> group.rows.size },
    )

    // The state arguments are positional, so their order must match the ContextFilterBarState
    // constructor exactly. Many of them share a type, Boolean or List<String>, so reordering one
    // would compile but silently swap meanings. Each callback lambda captures the MutableState
    // objects themselves, not their values, so it works on whatever those states hold when the
    // user acts. Method references to filterHolder are bound to the holder instance passed into
    // this call.
    ContextFilterBar(
        state = ContextFilterBarState(
            sortLabel,
            fs,
            c,
            alphaKeys,
            sortPrimaryOptions,
            sortDirectionOptions,
            sel,
            onTracksSortPrimaryChanged,
            sortActionLabels,
            selectedCols,
            editingFilter,
            sortShowDirectionInLabel,
            edFilterExcl,
            tmEdit,
            canReset,
            canSave,
            canOver,
            lastCount,
            sortSelectionEnabled,
            emptyHint,
            sortSelectedKeys,
            optionsActionsEnabled,
        ),
        callbacks = ContextFilterBarCallbacks(
            onToggleSortBar = { toggleBarOpen(trackMetadataEditMode) },
            onCloseSort = { closeBar(trackMetadataEditMode) },
            onAddFilterColumn = { col -> addColumnFilter(selectedColumns, showFilterEditor, trackMetadataEditMode, col) },
            onRemoveFilterColumn = { col -> removeColumnFilter(selectedColumns, showFilterEditor, col) },
            onClearPendingState = filterHolder::clearPendingState,
            onFilterColumnToggle = filterHolder::setFilterColumnExcluded,
            onFilterOperatorChange = filterHolder::setFilterOperator,
            onFilterTextChange = filterHolder::setTextFilterValue,
            onApplyFilter = { col, op, selKeys, selI, selDL, text, rng ->
                applyFilter(filterHolder, col, op, selKeys, selI, selDL, text, rng)
            },
            onEditFilter = { showFilterEditor(showFilterDialog, advancedFilterExcluded, trackMetadataEditMode) },
            onOpenAdvancedFilter = filterHolder::openAdvancedFilter,
            onCloseAdvancedFilter = filterHolder::closeAdvancedFilter,
            onApplyAdvancedFilter = {
                onFilterSubmit(sortShowDirectionInLabel, filterHolder, showFilterDialog, advancedFilterExcluded)
            },
            onIncludeExcludedChanged = filterHolder::setIncludeExcluded,
            onDescribeFilter = { column, conjunction -> describeFilter(filterHolder, column, conjunction) },
            onAddAdvancedRuleRow = filterHolder::addAdvancedRuleRow,
            onRemoveAdvancedRuleRow = filterHolder::removeAdvancedRuleRow,
            onSetAdvancedGroupOperator = filterHolder::setAdvancedGroupOperator,
            onSetAdvancedFilterGroupOperator = filterHolder::setAdvancedFilterGroupOperator,
            onAddAdvancedGroup = filterHolder::addAdvancedFilterGroup,
            onRemoveAdvancedGroup = filterHolder::removeAdvancedFilterGroup,
            onDescribeFilterInGroup = { name, column, conjunction ->
                describeNamedFilter(filterHolder, name, column, conjunction)
            },
            onUpdateAdvancedGroupRowModel = filterHolder::updateAdvancedGroupRowModel,
            onUpdateAdvancedGroupPendingRow = filterHolder::updateAdvancedGroupPendingRowModel,
            onReleaseFromList = {
                resetTracksScreen(
                    trackVm,
                    tracksKeys,
                    screenIsLoading,
                    showFilterEditor,
                    selectedColumns,
                    advancedFilterExcluded,
                    showFilterDialog,
                )
            },
            onSaveCurrentFilter = {
                onApplyClicked(
                    trackListHasExclusions,
                    onClearSelection,
                    scope,
                    trackFilterState,
                    trackVm,
                    filterHolder,
                    closeSheet,
                )
            },
            onApplyMetadata = { invokeIfPresent(closeSheet) },
            onUpdateAdvancedBetweenGroupsOperator = filterHolder::updateAdvancedWorkspaceOperator,
            onUpdateAdvancedRootRowsOperator = filterHolder::updateAdvancedPendingRootOperator,
            onClearAllAdvancedExpressions = { closeAllPanels(sortPanelOpen, trackMetadataEditMode, optionsPanelOpen) },
        ),
    )

}

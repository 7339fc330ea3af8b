package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.ui.components.filters.DurationFilterOptions
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnCatalog
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterColumnType
import com.velnoro.p3.ui.components.filters.FilterConjunction
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.FilterRowUi
import com.velnoro.p3.ui.components.filters.iconFor
import com.velnoro.p3.ui.components.filters.rememberFilterCatalogSnapshot
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleChipParticipation
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TanglePopoverCheckboxItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverDivider
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverRadioItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSearch
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors
import com.velnoro.p3.ui.filterstate.savedFilterNode
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilters
import com.velnoro.p3.ui.shell.contextbar.FilterMultiSelectOption
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * The filter bar over a table: a chip for each filter row (and for each column put in the bar
 * that has no value yet), whose menu sets its operator and value; the field picker that puts a
 * column in the bar; reset and save. [state] holds what it shows, [callbacks] what it does. A
 * chip's eye toggles whether its column's tracks are kept or left out; its cross removes it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ContextFilterBar(
    state: ContextFilterBarState,
    callbacks: ContextFilterBarCallbacks,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    // The open editor's chip and where it sits; each chip reports its place as it is laid out.
    val targetState = remember { mutableStateOf<FilterMenuTarget?>(null) }
    val anchorState = remember { mutableStateOf<ContextPopoverAnchor?>(null) }
    val columnAnchors = remember { mutableStateMapOf<FilterColumnId, ContextPopoverAnchor>() }
    val closeMenu = remember { CloseFilterMenuRef(targetState, anchorState) }
    val updateAnchor = remember { UpdateFilterMenuAnchorRef(columnAnchors, targetState, anchorState) }
    val menuTarget = targetState.value
    val rows = state.filterUiState.filterRows
    fun columnOf(id: FilterColumnId): FilterColumn? =
        state.availableColumns.firstOrNull { it.id == id } ?: FilterColumnCatalog.findColumn(id)
    // A column's first row keeps the column's key, so its chip (and an open menu) stays in place
    // when the first value typed into an empty chip creates the row.
    val chips = rows.map { row -> FilterMenuTarget(row.columnId, row.rowId) } +
        state.exposedColumns.filter { id -> rows.none { it.columnId == id } }.map { FilterMenuTarget(it) }
    FlowRow(
        modifier = modifier.fillMaxWidth().testTag("context-filter-bar"),
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        chips.forEach { chip ->
            val column = columnOf(chip.columnId) ?: return@forEach
            val first = rows.firstOrNull { it.columnId == chip.columnId }
            key(if (chip.rowId == null || chip.rowId == first?.rowId) chip.columnId else chip.rowId) {
                val row = rows.firstOrNull { it.rowId == chip.rowId } ?: first
                val open = menuTarget?.let { it.columnId == chip.columnId && (it.rowId == null || it.rowId == row?.rowId) } == true
                val target = FilterMenuTarget(chip.columnId, row?.rowId)
                FilterChip(
                    column = column,
                    row = row,
                    excluded = column.id in state.filterUiState.excludedFilterColumnIds,
                    menuAnchor = anchorState.value?.takeIf { open },
                    onOpen = {
                        callbacks.onFieldPickerDismiss()
                        targetState.value = target
                        anchorState.value = columnAnchors[chip.columnId]
                    },
                    onCloseMenu = closeMenu,
                    onPositioned = { offset, size -> updateAnchor(target, offset, size) },
                    state = state,
                    callbacks = callbacks,
                )
            }
        }
        if (state.advancedFilterExposed || state.hasAdvancedFilterConditions) {
            AdvancedFilterChip(state, callbacks)
        }
        Box {
            TangleButton(
                label = "Add filter",
                onClick = callbacks.onFieldPickerToggle,
                modifier = Modifier.testTag("context-filter-bar:add"),
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                leadingIcon = AppIcons.plus,
                trailingIcon = null,
                showLeadingIcon = true,
            )
            if (state.fieldPickerOpen) {
                FieldPicker(
                    columns = state.availableColumns.filter { column -> chips.none { it.columnId == column.id } },
                    onPick = { column ->
                        callbacks.onExposeColumn(column.id)
                        callbacks.onFieldPickerDismiss()
                        targetState.value = FilterMenuTarget(column.id)
                        anchorState.value = columnAnchors[column.id]
                    },
                    onDismiss = callbacks.onFieldPickerDismiss,
                    onAdvanced = {
                        callbacks.onExposeAdvancedFilter()
                        callbacks.onFieldPickerDismiss()
                        callbacks.onOpenAdvancedFilter()
                    }.takeIf { !state.advancedFilterExposed && !state.hasAdvancedFilterConditions },
                )
            }
        }
        if (state.canResetFilter) {
            TangleButton(label = "Reset", onClick = callbacks.onResetFilter, appearance = TangleButtonAppearance.Link, tone = TangleButtonTone.Neutral, leadingIcon = null, trailingIcon = null)
        }
        if (state.canOverwriteCurrentFilter) {
            TangleButton(label = "Save", onClick = callbacks.onSaveFilter, appearance = TangleButtonAppearance.Link, leadingIcon = null, trailingIcon = null)
        }
        if (state.canSaveFilter) {
            TangleButton(label = "Save as new", onClick = callbacks.onSaveFilterAsNew, appearance = TangleButtonAppearance.Link, leadingIcon = null, trailingIcon = null)
        }
        state.matchCountLabel?.let { label ->
            TangleText(label, style = TangleDesignSystem.typography.caption, color = SemanticColors.TextColors.text4)
        }
    }
}

/** One chip: the row's condition (or the column's name while it has none), and its editor below it. */
@Composable
private fun FilterChip(
    column: FilterColumn,
    row: FilterRowUi?,
    excluded: Boolean,
    menuAnchor: ContextPopoverAnchor?,
    onOpen: () -> Unit,
    onCloseMenu: () -> Unit,
    onPositioned: (IntOffset, IntSize) -> Unit,
    state: ContextFilterBarState,
    callbacks: ContextFilterBarCallbacks,
) {
    val filled = row != null && row.isFilled(column)
    val rowId = row?.rowId ?: ""
    val remove = { if (row != null) callbacks.onRemoveFilter(row.rowId) else callbacks.onUnexposeColumn(column.id) }
    TangleChip(
        label = if (row != null && filled) row.describeFull(column) else column.label,
        selected = filled,
        onClick = onOpen,
        modifier = Modifier.onGloballyPositioned { coordinates ->
            val position = coordinates.positionInWindow()
            onPositioned(IntOffset(position.x.toInt(), position.y.toInt()), coordinates.size)
        },
        leadingIcon = iconFor(column.id),
        onClose = remove,
        closeDescription = "Remove ${column.label} filter",
        participation = if (excluded) TangleChipParticipation.Excluded else TangleChipParticipation.Included,
        onToggleParticipation = { callbacks.onSetColumnExcluded(column.id, !excluded) },
        showParticipation = filled,
        testTag = "context-filter-chip:${column.id.storageKey()}",
    )
    if (menuAnchor != null) {
        FilterEditorPopover(
            column = column,
            operator = row?.operator ?: column.defaultOperator,
            value = row?.rawValue.orEmpty(),
            selectedTags = row?.selectedTags.orEmpty(),
            selectedIds = row?.selectedIds.orEmpty(),
            selectedLabels = row?.selectedLabels.orEmpty(),
            anchor = menuAnchor,
            catalogFlows = state.filterCatalogController,
            tags = state.allTags,
            playlists = state.localSources,
            savedFilters = state.savedFilters,
            editorSearchText = null,
            onOperatorChange = { operator -> callbacks.onSetFilterOperator(column.id, operator, row?.rowId) },
            onValueChange = { operator, text -> callbacks.onSetTextFilterValue(column.id, operator, text, rowId) },
            onListChange = { operator, tags, ids, labels ->
                val node = if (column.id == FilterColumnId.SavedFilter) savedFilterNode(operator, state.resolveSavedFilterNodes(ids)) else AndFilter(emptyList())
                callbacks.onSetMultiSelectFilter(column.id, operator, tags, ids, labels, rowId, node)
            },
            onDismiss = onCloseMenu,
            onRemove = {
                onCloseMenu()
                remove()
            },
            selectedGroupId = null,
            currentSavedFilterId = state.currentSavedFilterId,
            matchCount = state.matchCountLabel,
        )
    }
}

/**
 * The advanced filter's chip: rows and groups of rows joined by all, any or none of them
 * (AdvancedFilterMenu under the chip edits them); its eye leaves out the tracks it matches, its
 * cross takes it out of the bar.
 */
@Composable
private fun AdvancedFilterChip(state: ContextFilterBarState, callbacks: ContextFilterBarCallbacks) {
    var anchor by remember { mutableStateOf<ContextPopoverAnchor?>(null) }
    val ui = state.filterUiState
    TangleChip(
        label = "Advanced filter",
        selected = state.hasAdvancedFilterConditions,
        onClick = callbacks.onOpenAdvancedFilter,
        modifier = Modifier.onGloballyPositioned { coordinates ->
            val position = coordinates.positionInWindow()
            anchor = ContextPopoverAnchor(IntOffset(position.x.toInt(), position.y.toInt()), coordinates.size)
        },
        leadingIcon = AppIcons.funnel(),
        onClose = callbacks.onUnexposeAdvancedFilter,
        closeDescription = "Remove the advanced filter",
        participation = if (state.advancedFilterExcluded) TangleChipParticipation.Excluded else TangleChipParticipation.Included,
        onToggleParticipation = { callbacks.onSetAdvancedFilterExcluded(!state.advancedFilterExcluded) },
        showParticipation = state.hasAdvancedFilterConditions,
        testTag = "context-filter-chip:advanced",
    )
    val at = anchor
    if (ui.isAdvancedDialogOpen && at != null) {
        val none = AndFilter(emptyList())
        AdvancedFilterMenu(
            columns = state.availableColumns,
            rows = ui.advancedFilterRows,
            groupOperator = ui.advancedGroupOperator,
            groups = ui.advancedFilterGroups,
            anchor = at,
            catalogFlows = state.filterCatalogController,
            tags = state.allTags,
            playlists = state.localSources,
            savedFilters = state.savedFilters,
            editorSearchText = null,
            resolveAdvancedFilter = state.resolveSavedFilterNodes,
            onGlobalOperatorChange = callbacks.onSetAdvancedBetweenGroupsOperator,
            onAddRow = { id, conjunction -> callbacks.onAddAdvancedPendingRow(id, conjunction ?: FilterConjunction.And) },
            onUpdateRow = { row, node -> callbacks.onUpdateAdvancedPendingRow(row, node ?: none) },
            onRemoveRow = callbacks.onRemoveAdvancedPendingRow,
            onAddGroup = callbacks.onAddAdvancedFilterGroup,
            onRemoveGroup = callbacks.onRemoveAdvancedFilterGroup,
            onGroupOperatorChange = callbacks.onSetAdvancedGroupFilterGroupOperator,
            onAddGroupRow = { group, id, conjunction -> callbacks.onAddAdvancedGroupPendingRow(group, id, conjunction ?: FilterConjunction.And) },
            onUpdateGroupRow = { group, row, node -> callbacks.onUpdateAdvancedGroupPendingRow(group, row, node ?: none) },
            onRemoveGroupRow = callbacks.onRemoveAdvancedGroupPendingRow,
            onDismiss = callbacks.onCloseAdvancedFilter,
            onRootOperatorReset = callbacks.onSetAdvancedRootRowsOperator,
            onRootOperatorChange = callbacks.onSetAdvancedRootRowsOperator,
        )
    }
}

/** The columns the bar can take, by name; picking one puts it in the bar and opens its menu. */
@Composable
private fun FieldPicker(columns: List<FilterColumn>, onPick: (FilterColumn) -> Unit, onDismiss: () -> Unit, onAdvanced: (() -> Unit)?) {
    // The phone shell picks the column in the add-filter sheet (its Advanced filter opens the advanced sheet).
    if (LocalShellChrome.current == ShellChrome.Compact) {
        CompactAddFilterSheet(columns, onAdvanced != null, onPick, onAdvanced ?: {}, onDismiss)
        return
    }
    var query by remember { mutableStateOf("") }
    Popup(
        offset = IntOffset(0, with(LocalDensity.current) { 36.dp.roundToPx() }),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true, dismissOnClickOutside = true),
    ) {
        TanglePopoverSurface(minWidth = 240.dp, maxWidth = 320.dp, testTag = "context-filter-bar:fields") {
            TanglePopoverSearch(query, { query = it }, placeholder = "Filter by…", autoFocus = true)
            if (onAdvanced != null) {
                TanglePopoverSection(title = null) {
                    TanglePopoverMenuItem(label = "Advanced filter", onClick = onAdvanced, icon = AppIcons.funnel(), testTag = "context-filter-field:advanced")
                }
            }
            TanglePopoverSection(title = null) {
                columns.filter { it.label.contains(query.trim(), ignoreCase = true) }.forEach { column ->
                    TanglePopoverMenuItem(
                        label = column.label,
                        onClick = { onPick(column) },
                        icon = iconFor(column.id),
                        testTag = "context-filter-field:${column.id.storageKey()}",
                    )
                }
            }
        }
    }
}

/** The operator as the menu names it: Yes/No of a flag column in that column's words. */
internal fun describeOperator(column: FilterColumn, operator: FilterOperator): String =
    if (column.type == FilterColumnType.Boolean) FilterRowUi(columnId = column.id, operator = operator).describeCondition(column) else operator.label

/** Closes the open chip's editor. */
internal fun closeFilterMenu(targetState: MutableState<FilterMenuTarget?>, anchorState: MutableState<ContextPopoverAnchor?>) {
    targetState.value = null
    anchorState.value = null
}

/**
 * Keeps where the chip of [target]'s column sits, and moves the open editor with it when it is
 * that chip's (a new chip's editor opens once the chip has been laid out).
 */
internal fun updateFilterMenuAnchor(
    columnAnchors: SnapshotStateMap<FilterColumnId, ContextPopoverAnchor>,
    targetState: MutableState<FilterMenuTarget?>,
    anchorState: MutableState<ContextPopoverAnchor?>,
    target: FilterMenuTarget,
    offset: IntOffset,
    size: IntSize,
) {
    val anchor = ContextPopoverAnchor(offset, size)
    columnAnchors[target.columnId] = anchor
    val open = targetState.value ?: return
    if (open.columnId == target.columnId && (open.rowId == null || open.rowId == target.rowId) && anchorState.value != anchor) {
        anchorState.value = anchor
    }
}

/** Whether the bar's column [id] takes a value of [shape] under one of its operators. */
private fun takes(state: ContextFilterBarState, id: FilterColumnId, shape: FilterInputShape): Boolean =
    state.availableColumns.any { column -> column.id == id && column.operatorSpecs.any { it.inputShape == shape } }

/** Whether every operator of the bar's column [id] stands alone, with no value to enter. */
internal fun isOperatorOnlyColumn(state: ContextFilterBarState, id: FilterColumnId): Boolean =
    state.availableColumns.any { column -> column.id == id && column.operatorSpecs.all { it.inputShape == FilterInputShape.OperatorOnly } }

internal fun supportsTextInputColumn(state: ContextFilterBarState, id: FilterColumnId) = takes(state, id, FilterInputShape.TextInput)
internal fun supportsNumericInputColumn(state: ContextFilterBarState, id: FilterColumnId) = takes(state, id, FilterInputShape.NumericInput)
internal fun supportsNumericRangeColumn(state: ContextFilterBarState, id: FilterColumnId) = takes(state, id, FilterInputShape.NumericRange)
internal fun supportsNumericToleranceColumn(state: ContextFilterBarState, id: FilterColumnId) = takes(state, id, FilterInputShape.NumericTolerance)
internal fun supportsDateInputColumn(state: ContextFilterBarState, id: FilterColumnId) = takes(state, id, FilterInputShape.DateInput)
internal fun supportsDateRangeColumn(state: ContextFilterBarState, id: FilterColumnId) = takes(state, id, FilterInputShape.DateRange)
internal fun supportsRelativeDateColumn(state: ContextFilterBarState, id: FilterColumnId) = takes(state, id, FilterInputShape.RelativeDate)
internal fun supportsTimeInputColumn(state: ContextFilterBarState, id: FilterColumnId) = takes(state, id, FilterInputShape.TimeInput)
internal fun supportsTimeRangeColumn(state: ContextFilterBarState, id: FilterColumnId) = takes(state, id, FilterInputShape.TimeRange)
internal fun supportsSingleSelectColumn(state: ContextFilterBarState, id: FilterColumnId) = takes(state, id, FilterInputShape.SingleSelect)
internal fun supportsMultiSelectColumn(state: ContextFilterBarState, id: FilterColumnId) = takes(state, id, FilterInputShape.MultiSelect)
internal fun supportsCheckboxListColumn(state: ContextFilterBarState, id: FilterColumnId) = takes(state, id, FilterInputShape.CheckboxList)
internal fun supportsStarPickerColumn(state: ContextFilterBarState, id: FilterColumnId) = takes(state, id, FilterInputShape.StarPicker)

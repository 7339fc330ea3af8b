package com.velnoro.app.ui.shell.contextbar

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
    var menuTarget by remember { mutableStateOf<FilterMenuTarget?>(null) }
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
                FilterChip(
                    column = column,
                    row = row,
                    excluded = column.id in state.filterUiState.excludedFilterColumnIds,
                    menuOpen = open,
                    onOpen = { menuTarget = FilterMenuTarget(chip.columnId, row?.rowId) },
                    onCloseMenu = { menuTarget = null },
                    state = state,
                    callbacks = callbacks,
                )
            }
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
                        menuTarget = FilterMenuTarget(column.id)
                    },
                    onDismiss = callbacks.onFieldPickerDismiss,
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

/** One chip: the row's condition (or the column's name while it has none), and its menu below it. */
@Composable
private fun FilterChip(
    column: FilterColumn,
    row: FilterRowUi?,
    excluded: Boolean,
    menuOpen: Boolean,
    onOpen: () -> Unit,
    onCloseMenu: () -> Unit,
    state: ContextFilterBarState,
    callbacks: ContextFilterBarCallbacks,
) {
    val filled = row != null && row.isFilled(column)
    Box {
        TangleChip(
            label = if (row != null && filled) row.describeFull(column) else column.label,
            selected = filled,
            onClick = onOpen,
            leadingIcon = iconFor(column.id),
            onClose = { if (row != null) callbacks.onRemoveFilter(row.rowId) else callbacks.onUnexposeColumn(column.id) },
            closeDescription = "Remove ${column.label} filter",
            participation = if (excluded) TangleChipParticipation.Excluded else TangleChipParticipation.Included,
            onToggleParticipation = { callbacks.onSetColumnExcluded(column.id, !excluded) },
            showParticipation = filled,
            testTag = "context-filter-chip:${column.id.storageKey()}",
        )
        if (menuOpen) {
            Popup(
                offset = IntOffset(0, with(LocalDensity.current) { 36.dp.roundToPx() }),
                onDismissRequest = onCloseMenu,
                properties = PopupProperties(focusable = true, dismissOnClickOutside = true),
            ) {
                FilterMenu(column, row, state, callbacks)
            }
        }
    }
}

/** A chip's menu: the column's operators, then the value its operator takes. */
@Composable
private fun FilterMenu(
    column: FilterColumn,
    row: FilterRowUi?,
    state: ContextFilterBarState,
    callbacks: ContextFilterBarCallbacks,
) {
    val operator = row?.operator ?: column.defaultOperator
    val rowId = row?.rowId ?: ""
    TanglePopoverSurface(minWidth = 260.dp, maxWidth = 360.dp, testTag = "context-filter-menu:${column.id.storageKey()}") {
        TanglePopoverSection(title = column.label) {
            column.operators.forEach { option ->
                TanglePopoverRadioItem(
                    label = describeOperator(column, option),
                    checked = option == operator,
                    onSelect = { callbacks.onSetFilterOperator(column.id, option, row?.rowId) },
                )
            }
        }
        when (val shape = column.inputShapeFor(operator)) {
            FilterInputShape.OperatorOnly, FilterInputShape.NoValue -> Unit
            FilterInputShape.MultiSelect, FilterInputShape.SingleSelect, FilterInputShape.CheckboxList, FilterInputShape.DiscreteOptions -> {
                TanglePopoverDivider()
                OptionList(column, operator, row, single = shape == FilterInputShape.SingleSelect, checkboxes = shape == FilterInputShape.CheckboxList, state, callbacks)
            }
            else -> {
                TanglePopoverDivider()
                TangleInputText(
                    value = row?.rawValue.orEmpty(),
                    onValueChange = { text -> callbacks.onSetTextFilterValue(column.id, operator, text, rowId) },
                    onClear = { callbacks.onSetTextFilterValue(column.id, operator, "", rowId) },
                    placeholder = column.placeholder ?: column.label,
                    modifier = Modifier.fillMaxWidth().padding(TangleDesignSystem.spacing.space8).testTag("context-filter-menu:value"),
                    accessibleLabel = column.label,
                    supportingText = valueHint(shape),
                )
            }
        }
    }
}

/** The values of a list column to pick from: one ([single]) or several. */
@Composable
private fun OptionList(
    column: FilterColumn,
    operator: FilterOperator,
    row: FilterRowUi?,
    single: Boolean,
    checkboxes: Boolean,
    state: ContextFilterBarState,
    callbacks: ContextFilterBarCallbacks,
) {
    var query by remember { mutableStateOf("") }
    val catalog = rememberFilterCatalogSnapshot(state.filterCatalogController, column.id)
    val options = if (checkboxes) {
        DurationFilterOptions.options.map { FilterMultiSelectOption(it.id, it.label) }
    } else {
        ContextBarFilters.matchingOptions(column, query, catalog, state.allTags, state.localSources, state.savedFilters, state.currentSavedFilterId, false)
    }
    val listColumn = column.type == FilterColumnType.Tag || column.type == FilterColumnType.Playlist
    val ids = row?.selectedIds.orEmpty()
    val labels = row?.selectedLabels.orEmpty()
    val tags = row?.selectedTags.orEmpty()
    fun isPicked(option: FilterMultiSelectOption) = if (listColumn) tags.any { it == option.tag } else option.id in ids
    fun pick(option: FilterMultiSelectOption) {
        val picked = isPicked(option)
        val (nextIds, nextLabels) = when {
            single -> listOf(option.id) to listOf(option.label)
            picked -> ids.indices.filter { ids[it] != option.id }.let { kept -> kept.map(ids::get) to kept.mapNotNull(labels::getOrNull) }
            else -> (ids + option.id) to (labels + option.label)
        }
        val nextTags = when {
            option.tag == null -> tags
            picked -> tags - option.tag
            else -> tags + option.tag
        }
        val node = if (column.id == FilterColumnId.SavedFilter) savedFilterNode(operator, state.resolveSavedFilterNodes(nextIds)) else AndFilter(emptyList())
        callbacks.onSetMultiSelectFilter(column.id, operator, nextTags, nextIds, nextLabels, row?.rowId ?: "", node)
    }
    if (!checkboxes) {
        TanglePopoverSearch(query, { query = it }, placeholder = "Search ${column.label.lowercase()}", testTag = "context-filter-menu:search")
    }
    TanglePopoverSection(title = null) {
        if (options.isEmpty()) TanglePopoverMenuItem(label = "No values", onClick = null)
        options.forEach { option ->
            if (single) {
                TanglePopoverRadioItem(label = option.label, checked = isPicked(option), onSelect = { pick(option) }, enabled = !option.isDisabled, dotColor = option.dotColor)
            } else {
                TanglePopoverCheckboxItem(
                    label = option.label,
                    checked = isPicked(option),
                    onCheckedChange = { pick(option) },
                    secondary = option.sourceName ?: option.disabledReason,
                    icon = option.icon,
                    dotColor = option.dotColor,
                    enabled = !option.isDisabled,
                    testTag = "context-filter-option:${option.label}",
                )
            }
        }
    }
}

/** The columns the bar can take, by name; picking one puts it in the bar and opens its menu. */
@Composable
private fun FieldPicker(columns: List<FilterColumn>, onPick: (FilterColumn) -> Unit, onDismiss: () -> Unit) {
    var query by remember { mutableStateOf("") }
    Popup(
        offset = IntOffset(0, with(LocalDensity.current) { 36.dp.roundToPx() }),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true, dismissOnClickOutside = true),
    ) {
        TanglePopoverSurface(minWidth = 240.dp, maxWidth = 320.dp, testTag = "context-filter-bar:fields") {
            TanglePopoverSearch(query, { query = it }, placeholder = "Filter by…", autoFocus = true)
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
private fun describeOperator(column: FilterColumn, operator: FilterOperator): String =
    if (column.type == FilterColumnType.Boolean) FilterRowUi(columnId = column.id, operator = operator).describeCondition(column) else operator.label

/** How to type a value of [shape], for the inputs that take more than a word or a number. */
private fun valueHint(shape: FilterInputShape): String? = when (shape) {
    FilterInputShape.NumericRange, FilterInputShape.TimeRange -> "From..to, as 120..130"
    FilterInputShape.NumericTolerance -> "Value:percent, as 120:6"
    FilterInputShape.DateInput -> "DD/MM/YYYY"
    FilterInputShape.DateRange -> "DD/MM/YYYY..DD/MM/YYYY"
    FilterInputShape.RelativeDate -> "Count:unit, as 3:Week"
    FilterInputShape.TimeInput -> "Seconds"
    else -> null
}

/*
 * Shows and edits an advanced filter made of a root row list ("Where") plus extra groups, each
 * with its own operator. The filter data stays with the caller and changes only through callbacks.
 * Compact shells get CompactAdvancedGroup data handed to sheet composables. Other shells get an
 * anchored Popup with one section of chips per group. Local state tracks which row's editor and
 * which add-filter picker are open, and each opener closes the other, so at most one nested
 * surface shows. Chips and add buttons report their window positions into anchor maps, which the
 * nested popups use for placement.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.CompoundFilterNode
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.LogicalOperator
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator
import com.velnoro.p3.ui.components.filters.FilterCatalogFlows
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterConjunction
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.FilterRowUi
import com.velnoro.p3.ui.components.filters.iconFor
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleChipSize
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverScrollableColumn
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSearch
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.filterstate.AdvancedFilterGroupUi
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * Advanced filter menu: the root "Where" group and the extra filter groups, the
 * add-filter field picker and the row editor. Compact shells use the sheet variant.
 */
@Composable
internal fun AdvancedFilterMenu(
    columns: List<FilterColumn>,
    rows: List<FilterRowUi>,
    groupOperator: AdvancedGroupOperator,
    groups: List<AdvancedFilterGroupUi>,
    anchor: ContextPopoverAnchor,
    catalogFlows: FilterCatalogFlows,
    tags: List<Tag>,
    playlists: List<String>,
    savedFilters: List<SavedFilter>,
    editorSearchText: String?,
    resolveAdvancedFilter: (List<String>) -> List<FilterNode>?,
    onGlobalOperatorChange: (AdvancedGroupOperator) -> Unit,
    onAddRow: (FilterColumnId, FilterConjunction?) -> String?,
    onUpdateRow: (FilterRowUi, FilterNode?) -> Unit,
    onRemoveRow: (String) -> Unit,
    onAddGroup: () -> String,
    onRemoveGroup: (String) -> Unit,
    onGroupOperatorChange: (String, AdvancedGroupOperator) -> Unit,
    onAddGroupRow: (String, FilterColumnId, FilterConjunction?) -> String?,
    onUpdateGroupRow: (String, FilterRowUi, FilterNode?) -> Unit,
    onRemoveGroupRow: (String, String) -> Unit,
    onDismiss: () -> Unit,
    pendingRows: List<FilterRowUi> = emptyList(),
    selectedGroupId: String? = null,
    onSelectPendingRow: (FilterRowUi) -> Unit = {},
    onRootOperatorReset: (AdvancedGroupOperator) -> Unit = onGlobalOperatorChange,
    onRootOperatorChange: (AdvancedGroupOperator) -> Unit = onGlobalOperatorChange,
) {
    val spacing = AppTheme.spacing
    val density = LocalDensity.current
    // Keyed by row id alone. Root and group rows share the map, and each chip overwrites its entry
    // whenever it is laid out.
    val rowAnchors = remember { mutableStateMapOf<String, ContextPopoverAnchor>() }
    // Keyed by group id, with null standing for the root group's add button.
    val addFilterAnchors = remember { mutableStateMapOf<String?, ContextPopoverAnchor>() }
    // Non-null while a row editor is open. Its groupId says whether the row lives in the root list
    // (null) or in a group.
    var editingSelection by remember { mutableStateOf<AdvancedRowTarget?>(null) }
    var editingAnchor by remember { mutableStateOf<ContextPopoverAnchor?>(null) }
    // Non-null while the add-filter picker is open for the root (groupId null) or for a group.
    var addFilterTarget by remember { mutableStateOf<AdvancedAddFilterTarget?>(null) }
    var addFilterAnchor by remember { mutableStateOf<ContextPopoverAnchor?>(null) }
    var columnSearch by remember { mutableStateOf("") }

    // Clears the anchor too, so the next editor waits for a fresh anchor rather than reusing one
    // from another row.
    fun closeRowEditor() {
        editingSelection = null
        editingAnchor = null
    }

    // Also clears the search, so the next picker starts with the full column list.
    fun closeAddFilterMenu() {
        addFilterTarget = null
        addFilterAnchor = null
        columnSearch = ""
    }

    // The anchor can still be null here if the row was just added and not yet measured. The
    // onRowPositioned handlers then fill it on the row's first layout.
    fun openRowEditor(selection: AdvancedRowTarget) {
        closeAddFilterMenu()
        editingSelection = selection
        editingAnchor = rowAnchors[selection.rowId]
    }

    // The compact path passes a null anchor, because its sheet does not need positioning.
    fun openAddFilterMenu(target: AdvancedAddFilterTarget, targetAnchor: ContextPopoverAnchor?) {
        closeRowEditor()
        addFilterTarget = target
        addFilterAnchor = targetAnchor
    }

    // Adds a row of the chosen column to the root or the target group, then opens the editor on
    // that row. For example, a group with 2 rows and operator AnyTrue gets conjunction Or. If the
    // group id is not found, the count falls back to 0 and the operator to AllTrue, giving a null
    // conjunction.
    fun addFilter(target: AdvancedAddFilterTarget, column: FilterColumn) {
        val groupId = target.groupId
        val rowId = if (groupId != null) {
            val group = groups.firstOrNull { it.id == groupId }
            onAddGroupRow(
                groupId,
                column.id,
                filterConjunctionFor(group?.rows?.size ?: 0, group?.operator ?: AdvancedGroupOperator.AllTrue),
            )
        } else {
            onAddRow(column.id, filterConjunctionFor(rows.size, groupOperator))
        }
        // The picker is closed before the editor opens. If the add callback returned null, nothing
        // is opened afterwards.
        closeAddFilterMenu()
        if (rowId != null) {
            openRowEditor(AdvancedRowTarget(target.groupId, rowId))
        }
    }

    // The sheet versus popup choice depends only on the shell chrome, not on screen size.
    val compact = LocalShellChrome.current == ShellChrome.Compact
    if (compact) {
        // The root group is hidden only when it is empty while other groups exist.
        val showRootGroup = rows.isNotEmpty() || groups.isEmpty()
        // A null id marks the root group, so callbacks from the sheet can route to the root or to
        // group handlers.
        val rootGroup = CompactAdvancedGroup(null, groupOperator, compactFilterRows(rows, columns))
        val pendingItems = compactFilterRows(pendingRows, columns)
        // Keeps the root group first when shown, followed by the groups in their given order.
        val compactGroups = listOfNotNull(if (showRootGroup) rootGroup else null) +
            groups.map { group -> CompactAdvancedGroup(group.id, group.operator, compactFilterRows(group.rows, columns)) }
        // Arguments are positional. Each callback that receives a groupId sends a null id to the
        // root handlers and any other id to the group handlers.
        CompactAdvancedFilterSheet(
            pendingItems,
            compactGroups,
            groupOperator,
            selectedGroupId,
            { groupId: String?, operator: AdvancedGroupOperator ->
                if (groupId == null) onRootOperatorChange(operator) else onGroupOperatorChange(groupId, operator)
            },
            onRootOperatorReset,
            { rowId: String -> pendingRows.firstOrNull { it.rowId == rowId }?.let(onSelectPendingRow) },
            { groupId: String?, rowId: String -> openRowEditor(AdvancedRowTarget(groupId, rowId)) },
            { groupId: String?, rowId: String ->
                if (groupId == null) onRemoveRow(rowId) else onRemoveGroupRow(groupId, rowId)
            },
            { groupId: String? -> openAddFilterMenu(AdvancedAddFilterTarget(groupId), null) },
            onRemoveGroup,
            {
                // Without any rows or groups, a first group takes over the root operator.
                if (rows.isEmpty() && groups.isEmpty()) {
                    // Creates the group that will carry the root operator. It is only copied when
                    // it differs from AllTrue.
                    val groupId = onAddGroup()
                    if (groupOperator != AdvancedGroupOperator.AllTrue) {
                        onGroupOperatorChange(groupId, groupOperator)
                    }
                    // With NoneTrue moved onto the new group, the root is reset to AllTrue, so the
                    // negation is not applied twice.
                    if (groupOperator == AdvancedGroupOperator.NoneTrue) {
                        onRootOperatorReset(AdvancedGroupOperator.AllTrue)
                    }
                }
                // Runs in every case. When the filter started empty, this call comes after the
                // setup above, so two groups exist afterwards.
                onAddGroup()
            },
            onDismiss,
        )
    } else {
        // The gap is itemGap converted to pixels. The positioner is rebuilt only when the anchor
        // or density changes.
        val positionProvider = remember(anchor, density) {
            ContextPopoverPositioner(anchor, with(density) { spacing.itemGap.roundToPx() })
        }
        // Focusable so it takes input. Outside clicks dismiss it only while no nested popup is
        // open; otherwise the click belongs to that popup.
        Popup(
            popupPositionProvider = positionProvider,
            onDismissRequest = {
                // While a nested popup is open, dismissal belongs to it.
                if (editingSelection == null && addFilterTarget == null) {
                    onDismiss()
                }
            },
            properties = PopupProperties(
                focusable = true,
                dismissOnClickOutside = editingSelection == null && addFilterTarget == null,
            ),
        ) {
            // A fixed 600 dp width keeps chip rows from reflowing as filters are added.
            TanglePopoverSurface(
                minWidth = 600.dp,
                maxWidth = 600.dp,
                maxHeight = SizeTokens.Popover.maxHeight,
                scrollable = false,
                testTag = "ui-shell:advanced-filter-menu",
            ) {
                // The column's max height subtracts the popover inset, so it fits inside the
                // surface's maxHeight while the footer sits below it.
                TanglePopoverScrollableColumn(
                    maxHeight = SizeTokens.Popover.maxHeight - spacing.popoverInset,
                    scrollState = rememberScrollState(),
                ) {
                    // The root section has a null group id and cannot be removed, so no remove
                    // button appears for it.
                    AdvancedFilterGroupSection(
                        title = "Where",
                        groupId = null,
                        rows = rows,
                        operator = groupOperator,
                        columns = columns,
                        onRowPositioned = { rowId, rowAnchor ->
                            rowAnchors[rowId] = rowAnchor
                            if (editingSelection?.rowId == rowId && editingAnchor == null) {
                                // Filled only when still null. This covers an editor opened before
                                // its row was measured, for example right after addFilter. Later
                                // layouts do not move an open editor.
                                editingAnchor = rowAnchor
                            }
                        },
                        onOperatorChange = onGlobalOperatorChange,
                        onSelectRow = ::openRowEditor,
                        onAddFilter = ::openAddFilterMenu,
                        addButtonAnchor = addFilterAnchors[null],
                        onAddButtonPositioned = { offset, size ->
                            addFilterAnchors[null] = ContextPopoverAnchor(offset, size)
                        },
                        onRemoveRow = onRemoveRow,
                        removable = false,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Each group's title starts with the root operator's connector, because the
                    // root operator joins the groups to the root.
                    groups.forEach { group ->
                        AdvancedFilterGroupSection(
                            title = groupOperator.connector + " where",
                            groupId = group.id,
                            rows = group.rows,
                            operator = group.operator,
                            columns = columns,
                            onRowPositioned = { rowId, rowAnchor ->
                                rowAnchors[rowId] = rowAnchor
                                if (editingSelection?.rowId == rowId && editingAnchor == null) {
                                    editingAnchor = rowAnchor
                                }
                            },
                            onOperatorChange = { operator -> onGroupOperatorChange(group.id, operator) },
                            onSelectRow = ::openRowEditor,
                            onAddFilter = ::openAddFilterMenu,
                            addButtonAnchor = addFilterAnchors[group.id],
                            onAddButtonPositioned = { offset, size ->
                                addFilterAnchors[group.id] = ContextPopoverAnchor(offset, size)
                            },
                            onRemoveRow = { rowId -> onRemoveGroupRow(group.id, rowId) },
                            onRemoveGroup = { onRemoveGroup(group.id) },
                            removable = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // Placed after the scrolling column, so "Add filter group" stays visible however
                // long the list grows.
                AdvancedFilterFooter(onAddGroup = { onAddGroup() })
            }
        }
    }

    // Copied into vals so the checks below smart-cast, and so the lambdas capture a fixed target.
    val currentAddTarget = addFilterTarget
    val currentAddAnchor = addFilterAnchor
    // In compact shells the picker opens whenever a target is set. The other shells also require a
    // measured anchor.
    if (compact && currentAddTarget != null) {
        CompactAddFilterSheet(
            columns,
            false,
            { column: FilterColumn -> addFilter(currentAddTarget, column) },
            {},
            ::closeAddFilterMenu,
        )
    } else if (currentAddTarget != null && currentAddAnchor != null) {
        // The search is trimmed and matched case-insensitively against labels. For example, " art
        // " matches "Artist", and a blank query keeps every column.
        val matchingColumns = columns.filter { column ->
            columnSearch.isBlank() || column.label.contains(columnSearch.trim(), ignoreCase = true)
        }
        // Zero gap places the picker directly against the add button that opened it.
        val addPositionProvider = remember(currentAddAnchor) { ContextPopoverPositioner(currentAddAnchor, 0) }
        Popup(
            popupPositionProvider = addPositionProvider,
            onDismissRequest = ::closeAddFilterMenu,
            properties = PopupProperties(focusable = true, dismissOnClickOutside = true),
        ) {
            TanglePopoverSurface(
                minWidth = 240.dp,
                maxWidth = 340.dp,
                scrollable = false,
                testTag = "ui-shell:advanced-filter-fields",
            ) {
                TanglePopoverSection(title = null) {
                    TanglePopoverSearch(
                        value = columnSearch,
                        onValueChange = { columnSearch = it },
                        placeholder = "Search field",
                        autoFocus = true,
                    )
                }
                // Only the field list scrolls; the search field above it stays in place.
                TanglePopoverScrollableColumn(maxHeight = SizeTokens.Popover.maxHeight - spacing.popoverInset) {
                    TanglePopoverSection(title = null) {
                        matchingColumns.forEach { column ->
                            TanglePopoverMenuItem(
                                label = column.label,
                                onClick = { addFilter(currentAddTarget, column) },
                                icon = iconFor(column.id),
                            )
                        }
                    }
                }
            }
        }
    }

    // The editor shows only if the selected row still exists. After a row is removed, the lookup
    // below returns null and the popover disappears, although editingSelection stays set.
    val selection = editingSelection
    val selectionAnchor = editingAnchor
    // A null groupId searches the root rows; otherwise it searches the rows of the matching group.
    val editedRow = selection?.let { current ->
        if (current.groupId == null) {
            rows.firstOrNull { it.rowId == current.rowId }
        } else {
            groups.firstOrNull { it.id == current.groupId }?.rows?.firstOrNull { it.rowId == current.rowId }
        }
    }
    // A row whose column id is not in columns has no editor, because the check below requires
    // editedColumn.
    val editedColumn = editedRow?.let { row -> columns.firstOrNull { it.id == row.columnId } }
    // Compact shells open the editor even without a measured row anchor.
    val editorAnchor = selectionAnchor
        ?: if (compact) ContextPopoverAnchor(IntOffset.Zero, IntSize.Zero) else null
    if (selection != null && editorAnchor != null && editedRow != null && editedColumn != null) {
        // Arguments are positional. The callbacks handle, in order, an operator change, an
        // operator with a text value, an operator with a multi-selection, close, and remove.
        FilterEditorPopover(
            editedColumn,
            editedRow.operator,
            editedRow.rawValue,
            editedRow.selectedTags,
            editedRow.selectedIds,
            editedRow.selectedLabels,
            editorAnchor,
            catalogFlows,
            tags,
            playlists,
            savedFilters,
            editorSearchText,
            { operator: FilterOperator ->
                val updated = editedRow.filterWithOperator(editedColumn, operator)
                val groupId = selection.groupId
                if (groupId == null) onUpdateRow(updated, null) else onUpdateGroupRow(groupId, updated, null)
            },
            { operator: FilterOperator, value: String ->
                val updated = editedRow.copy(operator = operator).withRawValue(value, editedColumn)
                val groupId = selection.groupId
                if (groupId == null) onUpdateRow(updated, null) else onUpdateGroupRow(groupId, updated, null)
            },
            { operator: FilterOperator, values, ids, labels ->
                val updated = editedRow.copy(
                    operator = operator,
                    rawValue = labels.joinToString(", "),
                    selectedTags = values,
                    selectedIds = ids,
                    selectedLabels = labels,
                )
                // Only saved-filter rows with selected ids get a resolved node. A null or empty
                // resolution gives null, one node is passed on as is, and two or more are combined
                // with And.
                val filterNode = if (editedColumn.id == FilterColumnId.SavedFilter && ids.isNotEmpty()) {
                    resolveAdvancedFilter(ids)?.let { nodes ->
                        when {
                            nodes.isEmpty() -> null
                            nodes.size == 1 -> nodes.first()
                            else -> CompoundFilterNode(nodes, LogicalOperator.And)
                        }
                    }
                } else {
                    // Columns other than SavedFilter send no node, so only the updated row goes to
                    // the callbacks.
                    null
                }
                val groupId = selection.groupId
                if (groupId == null) onUpdateRow(updated, filterNode) else onUpdateGroupRow(groupId, updated, filterNode)
            },
            ::closeRowEditor,
            {
                // The editor is not closed here. Once the row is gone, the lookup above fails and
                // the popover stops rendering.
                val groupId = selection.groupId
                if (groupId == null) onRemoveRow(selection.rowId) else onRemoveGroupRow(groupId, selection.rowId)
            },
            selectedGroupId,
        )
    }
}

/**
 * Lays out one group as a header row (title, operator button, optional remove button) above a
 * wrapping row of chips, connectors and a trailing add button. Non-root groups get a top divider.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AdvancedFilterGroupSection(
    title: String,
    groupId: String?,
    rows: List<FilterRowUi>,
    operator: AdvancedGroupOperator,
    columns: List<FilterColumn>,
    onRowPositioned: (String, ContextPopoverAnchor) -> Unit,
    onOperatorChange: (AdvancedGroupOperator) -> Unit,
    onSelectRow: (AdvancedRowTarget) -> Unit,
    onAddFilter: (AdvancedAddFilterTarget, ContextPopoverAnchor?) -> Unit,
    addButtonAnchor: ContextPopoverAnchor?,
    onAddButtonPositioned: (IntOffset, IntSize) -> Unit,
    onRemoveRow: (String) -> Unit,
    onRemoveGroup: (() -> Unit)? = null,
    removable: Boolean,
    modifier: Modifier = Modifier,
) {
    val spacing = AppTheme.spacing
    Column(modifier) {
        // Only non-root groups (non-null groupId) draw the divider that separates them from the
        // section above.
        if (groupId != null) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(AppTheme.borders.thin)
                    .background(DesignColors.Border.Neutral.divider)
            )
        }
        Column(
            modifier = Modifier
                .padding(horizontal = spacing.sectionPadding)
                .padding(top = spacing.sectionGap, bottom = spacing.sectionPadding),
            verticalArrangement = Arrangement.spacedBy(spacing.sectionGap),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing.itemGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(spacing.itemGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TangleText(
                        text = title,
                        style = AppTheme.typography.groupTitle,
                        color = DesignColors.Text.Neutral.primary,
                    )
                    AdvancedGroupOperatorButton(
                        operator = operator,
                        onOperatorChange = onOperatorChange,
                        modifier = Modifier,
                    )
                }
                // The remove button needs both the removable flag and a handler. The root passes
                // removable false and no handler.
                if (removable && onRemoveGroup != null) {
                    TangleButton(
                        text = "Remove group",
                        onClick = onRemoveGroup,
                        size = TangleButtonSize.ExtraSmall,
                        appearance = TangleButtonAppearance.Link,
                        tone = TangleButtonTone.Neutral,
                        leadingIcon = AppIcons.Trash,
                        trailingIcon = null,
                    )
                }
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing.itemGap),
                verticalArrangement = Arrangement.spacedBy(spacing.itemGap),
            ) {
                // Each row after the first is preceded by the group's connector text. For example,
                // three AnyTrue rows render as chip, connector, chip, connector, chip.
                rows.forEachIndexed { index, row ->
                    if (index > 0) {
                        TangleText(
                            text = operator.connector,
                            modifier = Modifier.align(Alignment.CenterVertically),
                            style = AppTheme.typography.conjunctionLabel,
                            color = DesignColors.Text.Neutral.muted,
                        )
                    }
                    // Rows whose column id is not in columns draw no chip.
                    val column = columns.firstOrNull { it.id == row.columnId }
                    if (column != null) {
                        AdvancedRowChip(
                            row = row,
                            column = column,
                            groupId = groupId,
                            onClick = { onSelectRow(AdvancedRowTarget(groupId, row.rowId)) },
                            onRemove = { onRemoveRow(row.rowId) },
                            onPositioned = { offset, size ->
                                onRowPositioned(row.rowId, ContextPopoverAnchor(offset, size))
                            },
                        )
                    }
                }
                // The add button passes the anchor stored by onAddButtonPositioned from an earlier
                // layout pass.
                AddFilterButton(
                    onClick = { onAddFilter(AdvancedAddFilterTarget(groupId), addButtonAnchor) },
                    onPositioned = { offset, size -> onAddButtonPositioned(offset, size) },
                )
            }
        }
    }
}

/**
 * A divider followed by the "Add filter group" button.
 */
@Composable
private fun AdvancedFilterFooter(onAddGroup: () -> Unit) {
    val spacing = AppTheme.spacing
    Column(Modifier.fillMaxWidth()) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(AppTheme.borders.thin)
                .background(DesignColors.Border.Neutral.divider)
        )
        TangleButton(
            text = "Add filter group",
            onClick = onAddGroup,
            modifier = Modifier.padding(horizontal = spacing.sectionPadding, vertical = spacing.sectionGap),
            size = TangleButtonSize.ExtraSmall,
            appearance = TangleButtonAppearance.Link,
            tone = TangleButtonTone.Neutral,
            leadingIcon = AppIcons.Plus,
            trailingIcon = null,
        )
    }
}

/**
 * A link button that reports its window position and size on every layout, so the add-filter
 * picker can anchor to it.
 */
@Composable
private fun AddFilterButton(
    onClick: () -> Unit,
    onPositioned: (IntOffset, IntSize) -> Unit,
) {
    TangleButton(
        text = "Filter",
        onClick = onClick,
        modifier = Modifier.onGloballyPositioned { coordinates ->
            val position = coordinates.positionInWindow()
            // Window coordinates are truncated to whole pixels with toInt before being stored as
            // an anchor.
            onPositioned(IntOffset(position.x.toInt(), position.y.toInt()), coordinates.size)
        },
        size = TangleButtonSize.ExtraSmall,
        appearance = TangleButtonAppearance.Link,
        tone = TangleButtonTone.Neutral,
        leadingIcon = AppIcons.Plus,
        trailingIcon = null,
    )
}

/**
 * A chip for one row. Once the row is filled, it shows the full description and appears selected;
 * otherwise it shows just the column label. It reports its window position for the editor anchor.
 */
@Composable
private fun AdvancedRowChip(
    row: FilterRowUi,
    column: FilterColumn,
    groupId: String?,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    onPositioned: (IntOffset, IntSize) -> Unit,
) {
    val hasValue = row.isFilled(column)
    val label = if (hasValue) row.describeFull(column) else column.label
    // The icon depends on both the column and the row's current operator.
    val icon = iconFor(column.id, row.operator)
    TangleChip(
        label = label,
        selected = hasValue,
        onClick = onClick,
        modifier = Modifier.onGloballyPositioned { coordinates ->
            val position = coordinates.positionInWindow()
            onPositioned(IntOffset(position.x.toInt(), position.y.toInt()), coordinates.size)
        },
        size = TangleChipSize.ExtraSmall,
        leadingIcon = icon,
        onClose = onRemove,
    )
}

/**
 * A button that opens a menu of every AdvancedGroupOperator. It keeps its own expanded flag and
 * its own anchor, and the menu appears only after the button has been measured.
 */
@Composable
private fun AdvancedGroupOperatorButton(
    operator: AdvancedGroupOperator,
    onOperatorChange: (AdvancedGroupOperator) -> Unit,
    modifier: Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    var buttonAnchor by remember { mutableStateOf<ContextPopoverAnchor?>(null) }
    TangleButton(
        text = operator.label,
        size = TangleButtonSize.ExtraSmall,
        appearance = TangleButtonAppearance.Link,
        tone = TangleButtonTone.Neutral,
        leadingIcon = AppIcons.ChevronDown,
        modifier = modifier.onGloballyPositioned { coordinates ->
            val position = coordinates.positionInWindow()
            buttonAnchor = ContextPopoverAnchor(IntOffset(position.x.toInt(), position.y.toInt()), coordinates.size)
        },
        onClick = { expanded = !expanded },
        trailingIcon = null,
    )
    val anchor = buttonAnchor
    if (expanded && anchor != null) {
        // The positioner is rebuilt only when the button's anchor changes.
        val positionProvider = remember(anchor) { ContextPopoverPositioner(anchor, 0) }
        Popup(
            popupPositionProvider = positionProvider,
            onDismissRequest = { expanded = false },
            properties = PopupProperties(focusable = true, dismissOnClickOutside = true),
        ) {
            TanglePopoverSurface(
                minWidth = 180.dp,
                maxWidth = 240.dp,
                scrollable = false,
            ) {
                TanglePopoverSection(title = null) {
                    // The current operator shows a check icon. Every other option reserves the
                    // icon space, so all labels line up.
                    AdvancedGroupOperator.entries.forEach { option ->
                        TanglePopoverMenuItem(
                            label = option.label,
                            onClick = {
                                onOperatorChange(option)
                                expanded = false
                            },
                            icon = if (option == operator) AppIcons.Check else null,
                            reserveIconSpace = option != operator,
                        )
                    }
                }
            }
        }
    }
}

/** Keeps the row's values when the new operator takes the same kind of value. */
private fun FilterRowUi.filterWithOperator(column: FilterColumn, operator: FilterOperator): FilterRowUi =
    if (column.inputShapeFor(this.operator) == column.inputShapeFor(operator) && isFilled(column)) {
        // Values are kept only when both operators take the same input shape and the row is
        // already filled. Otherwise an unfilled row simply takes the new operator with cleared
        // fields.
        copy(operator = operator)
    } else {
        // Text, tags, ids and labels are all cleared together, so no value of the old shape stays
        // with the new operator.
        copy(
            operator = operator,
            rawValue = "",
            selectedTags = emptyList(),
            selectedIds = emptyList(),
            selectedLabels = emptyList(),
        )
    }

/**
 * Converts rows into compact conditions. Rows with an unknown column are dropped, and the
 * condition summary is null until the row is filled.
 */
private fun compactFilterRows(rows: List<FilterRowUi>, columns: List<FilterColumn>): List<CompactAdvancedCondition> =
    rows.mapNotNull { row ->
        columns.firstOrNull { it.id == row.columnId }?.let { column ->
            CompactAdvancedCondition(
                row.rowId,
                row.columnId,
                columnDisplayName(column),
                row.takeIf { it.isFilled(column) }?.describeCondition(column),
            )
        }
    }

/** Conjunction for a row added after [existingRowCount] rows of a group with [operator]. */
private fun filterConjunctionFor(existingRowCount: Int, operator: AdvancedGroupOperator): FilterConjunction? =
    when (operator) {
        // The first row of an AllTrue or AnyTrue group has no conjunction. Later rows get And or
        // Or; for example, existing count 2 with AnyTrue gives Or.
        AdvancedGroupOperator.AllTrue -> if (existingRowCount == 0) null else FilterConjunction.And
        AdvancedGroupOperator.AnyTrue -> if (existingRowCount == 0) null else FilterConjunction.Or
        // NoneTrue returns Not even for the first row, so every row in such a group is negated.
        AdvancedGroupOperator.NoneTrue -> FilterConjunction.Not
    }

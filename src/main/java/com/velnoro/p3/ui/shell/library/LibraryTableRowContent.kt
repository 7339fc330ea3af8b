/*
 * Renders one library table row inside a box that outlines rows whose track is in the membership
 * set read from LocalMembershipTrackIds. The compact flag picks one of two layouts: a
 * CompactLibraryRow, or a fixed-height Row holding a chevron cell and one cell per visible column.
 * Both layouts record their on-screen position into positionState through onGloballyPositioned,
 * and the compact layout later reads it back and opens menus through it. Callbacks arrive as State
 * holders and are read during composition, so each recomposition passes the current lambdas on.
 * The remaining helpers wrap labels or content as composable slots and draw a cell's bottom
 * separator.
 */
package com.velnoro.p3.ui.shell.library

import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.p3.ui.designsystem.components.CellLabel
import com.velnoro.p3.ui.designsystem.components.ChevronCell
import com.velnoro.p3.ui.designsystem.components.TableRowHeight
import com.velnoro.p3.ui.designsystem.tokens.BorderWidths
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors
import com.velnoro.p3.ui.shell.compact.contextmenu.MenuPreview
import com.velnoro.p3.ui.table.TableColumn

/**
 * The full layout applies this height itself; the compact path leaves sizing to CompactLibraryRow.
 */
private val LibraryRowHeight: Dp = TableRowHeight

@Composable
private fun LibraryTableRowContent(
    row: LibraryRowModel,
    compact: Boolean,
    isSelected: Boolean,
    activeTrackId: Long?,
    selection: List<Long>,
    selectionMode: Boolean,
    dragEnabled: Boolean,
    isTouch: Boolean,
    readOnly: Boolean,
    useSelectionClick: Boolean,
    selectionClick: State<() -> Unit>,
    actions: LibraryTableRowActions,
    positionState: MutableOffset,
    menuContent: @Composable () -> Unit,
    modifier: Modifier,
    rowModifier: Modifier,
    menuPreview: MenuPreview?,
    interactionSource: MutableInteractionSource,
    hovered: State<Boolean>,
    onDragStart: State<(IntOffset) -> Unit>,
    onDrag: State<(IntOffset) -> Unit>,
    onDragEnd: State<(IntOffset) -> Unit>,
    onDragCancel: State<(IntOffset) -> Unit>,
    columns: List<TableColumn>,
    showColumnDividers: Boolean,
    columnWidths: Map<String, Dp>,
) {
    // Rows whose track belongs to the highlighted membership set get an outline.
    val outline = if (LocalMembershipTrackIds.current.value.contains(row.trackId)) {
        // The test tag uses trackId rather than row.id, so every row of the same track gets the
        // same outline tag.
        Modifier
            .border(BorderWidths.width1, SemanticColors.ChipColors.accent)
            .testTag("library-membership-outline-${row.trackId}")
    } else {
        // An empty Modifier leaves the wrapping Box without a border.
        Modifier
    }

    Box(modifier = outline) {
        if (compact) {
            // Clicks go to selectionClick when useSelectionClick is set, otherwise to
            // actions.onClick. The menu lambda opens menuContent through positionState, and the
            // position lambda reads positionState only when it is called. The menu anchor is
            // chained before position recording and hover tracking.
            CompactLibraryRow(
                row,
                isSelected,
                hovered.value,
                activeTrackId,
                selection,
                selectionMode,
                dragEnabled,
                isTouch,
                readOnly,
                if (useSelectionClick) {
                    { selectionClick.value() }
                } else {
                    actions.onClick
                },
                { positionState.showMenu(menuContent) },
                onDragStart.value,
                onDrag.value,
                onDragEnd.value,
                onDragCancel.value,
                { positionState.value },
                modifier,
                rowModifier
                    .then(menuPreview?.menuAnchorModifier ?: Modifier)
                    .onGloballyPositioned { coords -> positionState.recordRowPosition(coords) }
                    .hoverable(interactionSource),
            )
        } else {
            // The caller's modifier is applied after height, alpha, hover and position recording,
            // and the selection semantics and test tag come after it.
            Row(
                modifier = rowModifier
                    .height(LibraryRowHeight)
                    // Dimmed rows render at reduced opacity.
                    .alpha(if (row.isDimmed) 0.55f else 1f)
                    .hoverable(interactionSource)
                    .onGloballyPositioned { coords -> positionState.recordRowPosition(coords) }
                    .then(modifier)
                    .semantics { selected = isSelected }
                    .testTag("library-row-${row.id}"),
            ) {
                // A chevron is enabled only for top-level rows that have children; child rows
                // never get one.
                ChevronCell(
                    row.isExpanded,
                    row.hasChildren && !row.isChild,
                    CellConfig(isSelected, hovered.value, row.isCurrent),
                    actions.onToggleExpanded,
                    Modifier.testTag("library-chevron-${row.id}"),
                )
                // Hidden columns are skipped. Each cell gets the plain actions.onClick rather than
                // selectionClick, and only the start and move drag callbacks.
                columns.filter { it.visible }.forEach { column ->
                    LibraryTableCell(
                        column,
                        row,
                        CellConfig(isSelected, hovered.value, row.isCurrent),
                        activeTrackId,
                        selection,
                        selectionMode,
                        dragEnabled,
                        showColumnDividers,
                        isTouch,
                        readOnly,
                        actions.onClick,
                        onDragStart.value,
                        onDrag.value,
                        columnWidths,
                    )
                }
            }
        }
    }
}

/**
 * Returns a slot lambda that captures text and renders it as a CellLabel.
 */
private fun labelSlot(text: String): @Composable () -> Unit = { CellLabel(text) }

/**
 * Wraps content in a new lambda that only invokes it.
 */
private fun contentSlot(content: @Composable () -> Unit): @Composable () -> Unit = { content() }

// Draws a one-width line along the bottom edge of the cell.
internal fun DrawScope.drawSeparator(config: CellConfig) {
    // Selected cells use the accent colour for the separator; all others use the row divider
    // colour.
    val color = if (config.selected) {
        SemanticColors.ChipColors.accent
    } else {
        SemanticColors.RowColors.divider
    }
    // The line sits one stroke width above the bottom edge. For example, with a height of 40 px
    // and a 1 px width, it is drawn at y = 39 and spans the full cell width.
    drawLine(
        color = color,
        start = Offset(0f, size.height - BorderWidths.width1.toPx()),
        end = Offset(size.width, size.height - BorderWidths.width1.toPx()),
        strokeWidth = BorderWidths.width1.toPx(),
    )
}

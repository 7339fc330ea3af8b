/*
 * Builds the track-page inspector for the compact explore shell and wires each of its rows to a
 * callback. Clicks on shared-list rows become ExploreAction values, and clicks on list rows become
 * CompactSelectAction values sent to ContextBarState, each carrying the selected item's itemId.
 * Every such dispatch runs inside a block handed to deferAction, so nothing is emitted until that
 * callback runs it. A separate helper measures content wider than its slot so that it overhangs
 * both edges equally.
 */
package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionRow
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionRowUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionsUiModel
import com.velnoro.ui.shell.compact.select.CompactListInspectorAction
import com.velnoro.ui.shell.compact.select.CompactSelectAction
import com.velnoro.ui.shell.compact.select.CompactSelectRowKind
import com.velnoro.ui.shell.compact.select.CompactSelectRowUiModel
import com.velnoro.ui.shell.compact.select.InspectorRow

/**
 * Runs first and then second, always in that order.
 */
private fun invokeBoth(first: () -> Unit, second: () -> Unit) {
    first(); second()
}

private fun handleInspectorAction(
    onSyncNow: (ExploreAction) -> Unit,
    onTogglePin: () -> Unit,
    onRename: () -> Unit,
    contextBarState: ContextBarState,
    item: CompactSelectRowUiModel?,
    action: CompactListInspectorAction,
) {
    // SyncNow ignores item and always sends SyncAll. Delete is the only branch that needs item,
    // and it does nothing when item is null.
    when (action) {
        CompactListInspectorAction.SyncNow -> onSyncNow(ExploreAction.SyncAll)
        CompactListInspectorAction.TogglePin -> onTogglePin()
        CompactListInspectorAction.Rename -> onRename()
        CompactListInspectorAction.Open -> contextBarState.onDismiss()
        CompactListInspectorAction.Delete -> item?.let {
            contextBarState.onSelect(CompactSelectAction.DeleteList(it.itemId))
        }
    }
}

private fun emitPlaylistSelected(onSelect: (ExploreAction) -> Unit, row: SharedListActionRowUiModel) { onSelect(ExploreAction.SharedListRow(row.kind)) }

/**
 * The ExploreAction is built and sent only when deferAction invokes the block, and only as often
 * as deferAction invokes it.
 */
private fun deferPlaylistSelected(deferAction: (() -> Unit) -> Unit, onSelect: (ExploreAction) -> Unit, row: SharedListActionRowUiModel) { deferAction { emitPlaylistSelected(onSelect, row) } }

/**
 * Each dispatch/defer pair below differs only in the CompactSelectAction it sends. Combine, detach
 * and duplicate all carry the same item.itemId.
 */
private fun dispatchPrimaryRowAction(contextBarState: ContextBarState, item: CompactSelectRowUiModel) { contextBarState.onSelect(CompactSelectAction.CombineLists(item.itemId)) }

private fun deferPrimaryRowAction(deferAction: (() -> Unit) -> Unit, contextBarState: ContextBarState, item: CompactSelectRowUiModel) { deferAction { dispatchPrimaryRowAction(contextBarState, item) } }

private fun dispatchSecondaryRowAction(contextBarState: ContextBarState, item: CompactSelectRowUiModel) { contextBarState.onSelect(CompactSelectAction.DetachLists(item.itemId)) }

private fun deferSecondaryRowAction(deferAction: (() -> Unit) -> Unit, contextBarState: ContextBarState, item: CompactSelectRowUiModel) { deferAction { dispatchSecondaryRowAction(contextBarState, item) } }

private fun dispatchTertiaryRowAction(contextBarState: ContextBarState, item: CompactSelectRowUiModel) { contextBarState.onSelect(CompactSelectAction.DuplicateFilter(item.itemId)) }

private fun deferTertiaryRowAction(deferAction: (() -> Unit) -> Unit, contextBarState: ContextBarState, item: CompactSelectRowUiModel) { deferAction { dispatchTertiaryRowAction(contextBarState, item) } }

/**
 * Track-page inspector content: the shared-list action rows, followed by the combine / detach /
 * duplicate rows for the selected list. Every row runs its action through [deferAction].
 */
@Composable
private fun TrackPageInspector(
    listActions: SharedListActionsUiModel?,
    item: CompactSelectRowUiModel?,
    deferAction: (() -> Unit) -> Unit,
    onSelect: (ExploreAction) -> Unit,
    contextBarState: ContextBarState,
    scope: ColumnScope,
) {
    // Brings the caller's ColumnScope into scope, so the rows below are emitted into the caller's
    // column.
    with(scope) {
        // When listActions is null, the whole shared-list section is skipped. Otherwise the rows
        // appear in this order: topRows, then renameLocked, then leave, with either of the last
        // two dropped when null.
        listActions?.let { model ->
            Column(
                modifier =
                    Modifier.padding(horizontal = TangleDesignSystem.spacing.horizontalPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                (model.topRows + listOfNotNull(model.renameLocked, model.leave)).forEach { action ->
                    SharedListActionRow(
                        uiModel = action,
                        onSelect = { deferPlaylistSelected(deferAction, onSelect, action) },
                    )
                }
            }
        }
        // With no selected item, only the shared-list rows can appear.
        if (item != null) {
            if (item.showCombineLists) {
                InspectorRow(
                    icon = AppIcons.arrowsMerge,
                    label = "Combine lists",
                    onClick = { deferPrimaryRowAction(deferAction, contextBarState, item) },
                    testTagValue = "compact-context-bar-list-combine",
                )
            }
            // The detach row's presence and its text both come from detachLabel. A null label
            // hides the row.
            item.detachLabel?.let { detachLabel ->
                InspectorRow(
                    icon = AppIcons.arrowsSplit,
                    label = detachLabel,
                    onClick = { deferSecondaryRowAction(deferAction, contextBarState, item) },
                    testTagValue = "compact-context-bar-list-detach",
                )
            }
            // Duplicate needs both conditions: the row must be of kind Filter and have showRename
            // set. A Filter row with showRename false gets no Duplicate.
            if (item.kind == CompactSelectRowKind.Filter && item.showRename) {
                InspectorRow(
                    icon = AppIcons.copy,
                    label = "Duplicate",
                    onClick = { deferTertiaryRowAction(deferAction, contextBarState, item) },
                    testTagValue = "compact-context-bar-list-duplicate",
                )
            }
        }
    }
}

private fun placeCentered(placeable: Placeable, extraWidth: Int, scope: Placeable.PlacementScope) {
    // Shifting left by half the extra width splits the overhang evenly. For example, extraWidth 24
    // places the content at x = -12, so 12px hangs past each edge.
    with(scope) { placeable.place(-(extraWidth) / 2, 0) }
}

/**
 * Exposes the row to accessibility as a radio button whose selected state follows isSelected.
 */
private fun applyRadioRoleSemantics(row: CompactStoreDemoOption, receiver: SemanticsPropertyReceiver) {
    receiver.role = Role.RadioButton
    receiver.selected = row.isSelected
}

/**
 * Measures the content wider by [horizontalPadding] on each side and reports the narrower size,
 * so the content reaches past both horizontal edges of its bounds.
 */
private fun measureWithPadding(
    horizontalPadding: Dp,
    scope: MeasureScope,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // The padding is applied on both sides. For example, 8.dp at density 2 rounds to 16px, so
    // extraWidth is 32.
    val extraWidth = scope.run { horizontalPadding.roundToPx() } * 2
    // The minimum width grows and is kept non-negative. The maximum grows only when it is bounded,
    // because an unbounded maximum is left unchanged.
    val placeable = measurable.measure(
        constraints.copy(
            minWidth = (constraints.minWidth + extraWidth).coerceAtLeast(0),
            maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth + extraWidth else constraints.maxWidth,
        ),
    )
    // The reported width subtracts the overhang again. For example, with maxWidth 300 the content
    // may measure 332 but reports 300. The coercion keeps the width at zero when the content is
    // narrower than extraWidth.
    return scope.layout(
        width = (placeable.width - extraWidth).coerceAtLeast(0),
        height = placeable.height,
        placementBlock = { placeCentered(placeable, extraWidth, this) },
    )
}

package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.domain.filtering.RelativeDateUnit
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverCheckboxItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverHeader
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverScrollableColumn
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale

object R {

    private fun notifyWithCurrentText(
        textState: MutableState<String>,
        onRangeChange: (Any?) -> Unit,
        otherState: MutableState<String>,
    ) {
        // The second text argument is passed as an empty string, so only the current text of
        // textState is reported.
        notifyDateRange(onRangeChange, textState, otherState, getTextState17(textState), "")
    }

    private fun emitRelativeAmount(
        onRangeChange: (Any?) -> Unit,
        unitState: MutableState<RelativeDateUnit>,
        textState: MutableState<String>,
        amount: String,
    ) {
        onRelativeAmountEntered(onRangeChange, unitState, textState, amount)
    }

    private fun emitEmptyRelativeAmount(
        onRangeChange: (Any?) -> Unit,
        unitState: MutableState<RelativeDateUnit>,
        textState: MutableState<String>,
    ) {
        // Sends an empty amount, which clears the relative amount while keeping the unit state.
        onRelativeAmountEntered(onRangeChange, unitState, textState, "")
    }

    /** Keeps only the digits of [text], at most three of them. */
    private fun digitsOnly(text: String): String = text.filter { it.isDigit() }.take(3)

    private fun openMenu(setExpanded: (Boolean) -> Unit) {
        setExpanded(true)
    }

    private fun reportAnchor(onAnchor: (AnchorBounds) -> Unit, coordinates: LayoutCoordinates) {
        // Window coordinates are truncated to whole pixels by toInt(). For example, 10.7 becomes
        // 10, so the anchor can sit up to one pixel above or left of the real edge.
        val positionInWindow = coordinates.positionInWindow()
        onAnchor(
            AnchorBounds(
                IntOffset(positionInWindow.x.toInt(), positionInWindow.y.toInt()),
                coordinates.size,
            ),
        )
    }

    private fun closeMenu(setExpanded: (Boolean) -> Unit) {
        setExpanded(false)
    }

    /**
     * Called from a unit row's `onClick`. Confirms the current text with the picked unit
     * and closes the menu.
     */
    private fun onUnitSelected(
        u: RelativeDateUnit,
        setExpanded: (Boolean) -> Unit,
        textState: MutableState<String>,
        onRangeChange: (Any?) -> Unit,
        unitState: MutableState<RelativeDateUnit>,
    ) {
        // The unit comes from the clicked row, while the amount is the text as currently stored.
        // Picking a unit therefore re-sends the typed amount under the new unit.
        onRelativeAmountEntered(onRangeChange, unitState, textState, getTextState19(textState), u)
        // The menu closes after the range is emitted, so the callback runs while the menu is still
        // marked open.
        setExpanded(false)
    }

    /** One menu row per `RelativeDateUnit`; the current unit is checked and disabled. */
    @Composable
    private fun relativeDateUnitItems(
        unitState: MutableState<RelativeDateUnit>,
        textState: MutableState<String>,
        onRangeChange: (Any?) -> Unit,
        setExpanded: (Boolean) -> Unit,
    ) {
        // Rows follow the enum's declaration order.
        for (unit in RelativeDateUnit.entries) {
            val label = pluralUnitName(unit)
            TanglePopoverMenuItem(
                label = label,
                onClick = {
                    onUnitSelected(
                        unit,
                        setExpanded,
                        textState,
                        onRangeChange,
                        unitState,
                    )
                },
                trailingIcon = if (unit == getUnitState(unitState)) AppIcons.Check else null,
                enabled = unit != getUnitState(unitState),
                source = "ui-shell:filter-relative-date-unit:${unit.name}",
            )
        }
    }

    @Composable
    private fun relativeDateUnitColumn(
        unitState: MutableState<RelativeDateUnit>,
        textState: MutableState<String>,
        onRangeChange: (Any?) -> Unit,
        setExpanded: (Boolean) -> Unit,
    ) {
        // Scrolling is handled by this column, so the surface at line 144 is created with
        // scrollable = false to avoid nested scrolling.
        TanglePopoverScrollableColumn(null) {
            relativeDateUnitItems(unitState, textState, onRangeChange, setExpanded)
        }
    }

    @Composable
    private fun relativeDateUnitMenu(
        unitState: MutableState<RelativeDateUnit>,
        textState: MutableState<String>,
        onRangeChange: (Any?) -> Unit,
        setExpanded: (Boolean) -> Unit,
    ) {
        TanglePopoverSurface(
            maxWidth = SizeTokens.ImageSizes.size200,
            maxHeight = SizeTokens.ImageSizes.size340,
            scrollable = false,
            source = "ui-shell:filter-relative-date-unit-menu",
        ) {
            relativeDateUnitColumn(unitState, textState, onRangeChange, setExpanded)
        }
    }

    private fun selectIndex(index: Int, state: MutableState<Int>) {
        writeInt(state, index)
    }

    private fun clearIndexIfCurrent(index: Int, state: MutableState<Int>) {
        // Only the index that is currently set is cleared. Any other index leaves the selection
        // unchanged.
        if (readInt(state) == index) {
            writeInt(state, 0)
        }
    }

    /** Selecting the current index again resets the selection to 0. */
    private fun toggleIndex(onSelect: (Int) -> Unit, current: Int, index: Int) {
        // Index 0 acts as "none selected", so index 0 itself cannot be toggled off.
        onSelect(if (current == index) 0 else index)
    }

    private fun applyButtonRole(receiver: SemanticsPropertyReceiver) {
        receiver.role = Role.Button
    }

    /** Options with a tag match on its association key, the rest on their id. */
    private fun isOptionSelected(
        selectedKeys: Set<Any?>,
        selectedIds: Set<Any?>,
        option: FilterMultiSelectOption,
    ): Boolean {
        // The check must match the rule used for the header count at line 234, or the count and
        // the checkmarks would disagree.
        val tag = option.tag
        return if (tag != null) selectedKeys.contains(tag.associationKey) else selectedIds.contains(option.id)
    }

    @Suppress("LongParameterList")
    @Composable
    private fun optionRow(
        option: FilterMultiSelectOption,
        isSelected: Boolean,
        currentValues: List<Any?>,
        appliedValues: List<Any?>,
        sessionValues: List<Any?>,
        onCommit: (Any?, Any?, Any?) -> Unit,
        column: FilterColumn,
    ) {
        val label = option.label
        val enabled = !option.isDisabled
        // Disabled options get a null click handler as well as enabled = false, so tapping them
        // commits nothing.
        val onClick: (() -> Unit)? = if (option.isDisabled) null else ({
            toggleOption(option, isSelected, currentValues, appliedValues, sessionValues, onCommit)
        })
        TanglePopoverCheckboxItem(
            label = label,
            checked = isSelected,
            onClick = onClick,
            icon = option.icon,
            pillLabel = option.pillLabel,
            showPill = option.pillLabel != null,
            pillVariant = option.pillVariant,
            enabled = enabled,
            source = "ui-shell:filter-option:${column.type.name}:${option.id}",
        )
    }

    @Suppress("LongParameterList")
    @Composable
    private fun multiSelectOptions(
        options: List<FilterMultiSelectOption>,
        spacing: SpacingScale,
        selectedKeys: Set<Any?>,
        selectedIds: Set<Any?>,
        isMultiSelect: Boolean,
        currentValues: List<Any?>,
        appliedValues: List<Any?>,
        sessionValues: List<Any?>,
        onCommit: (Any?, Any?, Any?) -> Unit,
        column: FilterColumn,
    ) {
        // An empty list shows a single "No results" line in place of the rows, so no header or
        // divider is drawn.
        if (options.isEmpty()) {
            TangleText(
                "No results",
                modifier = Modifier.padding(spacing.space16),
                style = TangleDesignSystem.typography.emptyState,
                color = DesignColors.Text.Default.secondary,
            )
        } else {
            // Counted over the whole list before drawing, because the header text and the divider
            // position need the total up front.
            val selectedCount = options.count { option -> isOptionSelected(selectedKeys, selectedIds, option) }
            // The header and divider only make sense if the selected options come first in the
            // list: the header sits above index 0 and the divider above index selectedCount. With
            // 3 selected options, the header goes above option 0 and the divider above option 3.
            // If selected options are mixed in, the divider falls at an arbitrary place.
            options.forEachIndexed { index, option ->
                if (isMultiSelect && selectedCount > 0 && index == 0) {
                    TangleText(
                        text = "Selected \u00b7 $selectedCount",
                        modifier = Modifier.padding(start = spacing.space8, top = spacing.space8, bottom = spacing.space4),
                        style = TangleDesignSystem.typography.sectionLabel,
                        color = DesignColors.Text.Default.secondary,
                    )
                } else if (isMultiSelect && selectedCount > 0 && index == selectedCount) {
                    // Divider between the selected options and the rest.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = spacing.space4)
                            .height(TangleDesignSystem.strokes.hairline)
                            .background(DesignColors.Stroke.Subtle.divider),
                    )
                }
                val isSelected = isOptionSelected(selectedKeys, selectedIds, option)
                val renderOption: @Composable () -> Unit = {
                    optionRow(option, isSelected, currentValues, appliedValues, sessionValues, onCommit, column)
                }

                // A disabled reason wraps the row in a tooltip area. The row itself still draws
                // with its own enabled state.
                if (option.disabledReason != null) {
                    TangleTooltipArea(
                        tooltip = { TangleTooltip(option.disabledReason, maxLines = 2, softWrap = true) },
                        content = renderOption,
                    )
                } else {
                    renderOption()
                }
            }
        }
    }

    @Composable
    private fun filterMenuHeaderRow(title: String, onBack: (Any?) -> Unit, actionLabel: String, source: String) {
        TanglePopoverHeader(title, onBack, actionLabel = actionLabel, showBack = true, source = source)
    }
}

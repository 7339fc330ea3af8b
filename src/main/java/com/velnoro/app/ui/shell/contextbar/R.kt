/*
 * Builds the Compose pieces of the context bar's filter menus: a minutes-and-seconds range editor,
 * the search header with its operator popup, single- and multi-select option lists, and a
 * relative-date unit picker. Callers own all state and pass it in as MutableState holders. These
 * functions read and write those holders and report each new filter value through callbacks.
 * FilterMenuPopup records the search header's window position into searchAnchor, and the operator
 * popup can only open once that anchor exists. Every operator pick writes both menuOperator and
 * display before the change callback runs.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.shell.contextbar.FilterMenu
import com.velnoro.p3.ui.shell.contextbar.FilterMultiSelectOption
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.splitTimeRange
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.digitsOnlyTake3
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.formatMinuteRange
import com.velnoro.p3.ui.shell.contextbar.FilterMenuHeader
import com.velnoro.p3.ui.shell.contextbar.formatOperatorLabel
import com.velnoro.p3.ui.shell.contextbar.isOperatorAllowed
import com.velnoro.p3.ui.shell.contextbar.setOperatorState1
import com.velnoro.p3.ui.shell.contextbar.setOperatorState2
import com.velnoro.p3.ui.shell.contextbar.emitRange
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.domain.filtering.RelativeDateUnit
import com.velnoro.p3.ui.components.filters.FilterChoices
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.designsystem.DesignTokens
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverCheckboxItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverHeader
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverRadioItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverScrollableColumn
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.designsystem.tokens.TangleColors

/** A minutes or seconds field's text: its digits, at most three. */
internal fun sanitizeTimePart(value: String): String = value.filter { it.isDigit() }.take(3)

/**
 * Edits a time range as four separate fields: from-minutes, from-seconds, to-minutes and
 * to-seconds. Each field keeps its text in local state. Any edit or confirm in one field reformats
 * all four values into a single range string with formatMinuteRange and passes it to onChange. The
 * caller's range is read only when the operator changes, so typed text is not overwritten while
 * the operator stays the same.
 */
@Composable
internal fun TimeRangeFilterMenuBody(
    range: String,
    operator: FilterOperator,
    requester: FocusRequester,
    onChange: (String) -> Unit
) {
    val space = TangleDesignSystem.spacing
    // The parsed parts are only reset when the operator changes
    val parts = remember(operator) { splitTimeRange(range) }
    // Every field is keyed on operator, the same key as parts. A new range from the caller alone
    // does not replace what the user typed. The field values come from splitTimeRange's pairs: the
    // first pair feeds the from fields and the second pair feeds the to fields.
    var fromMin by remember(operator) { mutableStateOf(parts.first.first) }
    var fromSec by remember(operator) { mutableStateOf(parts.first.second) }
    var toMin by remember(operator) { mutableStateOf(parts.second.first) }
    var toSec by remember(operator) { mutableStateOf(parts.second.second) }

    // The two rows stack vertically with an "and" caption between them. Every gap and the outer
    // padding use the same space8 token.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(space.space8),
        verticalArrangement = Arrangement.spacedBy(space.space8),
    ) {
        // From row: Min:Sec for left number
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(space.space8),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Only this field receives the focus requester, so a request on requester lands on
            // from-minutes. onValueChange assigns the state before formatting, which means the
            // emitted string already contains the new digits. onDone empties the field and emits
            // the range without it.
            FilterMenu.TimePartInput(
                label = "Min",
                value = fromMin,
                unit = "2",
                onValueChange = { newMin ->
                    fromMin = digitsOnlyTake3(newMin)
                    onChange(formatMinuteRange(fromMin, fromSec, toMin, toSec))
                },
                onDone = { fromMin = ""; onChange(formatMinuteRange(fromMin, fromSec, toMin, toSec)) },
                modifier = Modifier.weight(1f),
                focusRequester = requester,
            )
            // Same flow as from-minutes, but for from-seconds. Each handler reads the other three
            // fields from their current state, so only this part of the emitted string changes.
            FilterMenu.TimePartInput(
                label = "Sec",
                value = fromSec,
                unit = "30",
                onValueChange = { newSec ->
                    fromSec = digitsOnlyTake3(newSec)
                    onChange(formatMinuteRange(fromMin, fromSec, toMin, toSec))
                },
                onDone = { fromSec = ""; onChange(formatMinuteRange(fromMin, fromSec, toMin, toSec)) },
                modifier = Modifier.weight(1f),
            )
        }
        // A caption between the two rows. It is not an input and does not change the emitted
        // range.
        TangleText(
            text = "and",
            style = TangleDesignSystem.typography.caption,
            color = DesignColors.DarkTheme.DarkPrimary.tone6,
        )
        // To row: Min:Sec for right number
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(space.space8),
            verticalAlignment = Alignment.Bottom,
        ) {
            // To-minutes has no focus requester. The user reaches it by tapping or by moving
            // focus. Confirming it clears only the to-minutes part before re-emitting.
            FilterMenu.TimePartInput(
                label = "Min",
                value = toMin,
                unit = "6",
                onValueChange = { newMin ->
                    toMin = digitsOnlyTake3(newMin)
                    onChange(formatMinuteRange(fromMin, fromSec, toMin, toSec))
                },
                onDone = { toMin = ""; onChange(formatMinuteRange(fromMin, fromSec, toMin, toSec)) },
                modifier = Modifier.weight(1f),
            )
            // Editing this field leaves the other three values as they are.
            FilterMenu.TimePartInput(
                label = "Sec",
                value = toSec,
                unit = "15",
                onValueChange = { newSec ->
                    toSec = digitsOnlyTake3(newSec)
                    onChange(formatMinuteRange(fromMin, fromSec, toMin, toSec))
                },
                onDone = { toSec = ""; onChange(formatMinuteRange(fromMin, fromSec, toMin, toSec)) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// The filter menus' search header and operator menu, the single- and multi-select option lists and
// the relative date's unit menu.
object R {
    // ── Filter (search/select) menu ─────────────────────────────────────────

    private fun operatorDescription(column: FilterColumn, operator: FilterOperator): String =
        describeOperator(column, operator)

    // Stores the newly chosen operator and forwards whatever value survives the switch.
    private fun applyOperatorChange(
        column: FilterColumn,
        currentOperator: FilterOperator,
        textValue: String,
        selectedValues: List<String>,
        selectedLabels: List<String>,
        choices: List<FilterChoices.Choice>,
        onSingleValue: (FilterOperator, String) -> Unit,
        onMultiValue: (FilterOperator, List<String>, List<String>, String) -> Unit,
        onOperatorOnly: (FilterOperator) -> Unit,
        menuOperator: MutableState<FilterOperator>,
        display: MutableState<FilterOperator>,
        newOperator: FilterOperator,
    ) {
        // Asks conditionFromChange what value survives the switch from currentOperator to
        // newOperator, given the current text, ids and labels. The fifth argument is always an
        // empty list here. The result is null, a single Value or a Selection.
        val change =
            conditionFromChange(
                column,
                currentOperator,
                newOperator,
                textValue,
                emptyList(),
                selectedValues,
                selectedLabels,
            )
        // Both holders get newOperator before any callback runs, so a callback that reads them
        // already sees the new operator.
        setOperatorState1(menuOperator, newOperator)
        setOperatorState2(display, newOperator)
        when (change) {
            // With nothing to carry over, only the operator is reported. A Value passes on its raw
            // string. A Selection passes ids and labels plus its first label as display text; with
            // no labels, that text is "".
            null -> onOperatorOnly(newOperator)
            is ContextFilter.Value -> onSingleValue(newOperator, change.rawValue)
            is ContextFilter.Selection ->
                onMultiValue(newOperator, change.ids, change.labels, change.labels.firstOrNull().orEmpty())
        }
    }

    /**
     * Writes text into the holder. Composables that read state.value recompose afterwards.
     */
    private fun updateTextState(state: MutableState<String>, text: String) {
        state.value = text
    }

    /**
     * Shows the filter header with the column label, the current operator's label and a search
     * field bound to searchText. The caller's loadMore content goes underneath. Tapping the
     * operator label only sets operatorMenuExpanded; the popup itself is drawn by FilterMenuPopup.
     */
    @Composable
    private fun FilterSearchField(
        column: FilterColumn,
        operatorMenuExpanded: MutableState<Boolean>,
        shape: FilterInputShape,
        searchText: MutableState<String>,
        searchFocus: FocusRequester,
        loadMore: @Composable () -> Unit,
        menuOperator: MutableState<FilterOperator>,
        searchAnchor: MutableState<ContextPopoverAnchor?>,
    ) {
        // FilterMenuHeader takes its arguments by position, so their order matters. The fourth
        // argument is true only for the SingleSelect and MultiSelect shapes. The test tag uses
        // column.id.name.
        FilterMenuHeader(
            column.label,
            formatOperatorLabel(menuOperator.value),
            { operatorMenuExpanded.value = true },
            shape == FilterInputShape.SingleSelect ||
                shape == FilterInputShape.MultiSelect,
            searchText.value,
            { searchText.value = it },
            column.label,
            "ui-shell:filter-search:${column.id.name}",
                Modifier.onGloballyPositioned { coordinates ->
                    val position = coordinates.positionInWindow()
                    // Runs on every global layout pass, so the anchor follows the header when it
                    // moves. Window coordinates are cut to whole pixels with toInt; for example, x
                    // = 12.7 becomes 12. The size is passed through unchanged.
                    searchAnchor.value =
                        ContextPopoverAnchor(
                            IntOffset(position.x.toInt(), position.y.toInt()),
                            coordinates.size,
                        )
                },
            searchFocus,
        )
        // Composed right after the header, inside the same popover surface that FilterMenuPopup
        // provides.
        loadMore()
    }

    /**
     * Adds one menu row for every operator in column.operators, in list order. Rows whose operator
     * fails isOperatorAllowed are shown but disabled. The highlighted row is the one matching
     * menuOperator, not display.
     */
    @Composable
    private fun ColumnScope.OperatorOptions(
        column: FilterColumn,
        menuOperator: MutableState<FilterOperator>,
        display: MutableState<FilterOperator>,
        onOperatorChange: (FilterOperator) -> Unit,
        operatorMenuExpanded: MutableState<Boolean>,
    ) {
        column.operators.forEach { operator ->
            val enabled = column.isOperatorAllowed(operator)
            val label = formatOperatorLabel(operator)
            // A click updates both operator holders, then calls onOperatorChange, then closes the
            // popup. The popup closes last, so the callback runs while the menu is still marked as
            // expanded.
            TanglePopoverMenuItem(
                label = label,
                onClick = {
                    setOperatorState1(menuOperator, operator)
                    setOperatorState2(display, operator)
                    onOperatorChange(operator)
                    operatorMenuExpanded.value = false
                },
                selected = operator == menuOperator.value,
                enabled = enabled,
                testTag = "ui-shell:filter-operator:${column.id.name}:${operator.name}",
            )
        }
    }

    /**
     * Wraps the operator rows in a popover between the size200 and size340 width tokens. The inner
     * column scrolls once the rows pass the popover's max height.
     */
    @Composable
    private fun OperatorMenu(
        column: FilterColumn,
        menuOperator: MutableState<FilterOperator>,
        display: MutableState<FilterOperator>,
        onOperatorChange: (FilterOperator) -> Unit,
        operatorMenuExpanded: MutableState<Boolean>,
    ) {
        TanglePopoverSurface(
            minWidth = SizeTokens.ImageSizes.size200,
            maxWidth = SizeTokens.ImageSizes.size340,
            testTag = "ui-shell:filter-operator-menu:${column.id.name}",
        ) {
            TanglePopoverScrollableColumn(maxHeight = SizeTokens.PopoverSizes.maxHeight) {
                OperatorOptions(
                    column,
                    menuOperator,
                    display,
                    onOperatorChange,
                    operatorMenuExpanded,
                )
            }
        }
    }

    /**
     * Draws the filter menu surface with its search header. It also draws the operator popup when
     * that popup is both expanded and anchored. density is used only as a key for rebuilding the
     * positioner.
     */
    @Composable
    internal fun FilterMenuPopup(
        column: FilterColumn,
        density: Density,
        operatorMenuExpanded: MutableState<Boolean>,
        shape: FilterInputShape,
        searchText: MutableState<String>,
        searchFocus: FocusRequester,
        loadMore: @Composable () -> Unit,
        menuOperator: MutableState<FilterOperator>,
        searchAnchor: MutableState<ContextPopoverAnchor?>,
        display: MutableState<FilterOperator>,
        onOperatorChange: (FilterOperator) -> Unit,
    ) {
        TanglePopoverSurface(
            minWidth = SizeTokens.ImageSizes.size200,
            maxWidth = SizeTokens.ImageSizes.size340,
            testTag = "ui-shell:filter-menu:${column.id.name}",
        ) {
            FilterSearchField(
                column,
                operatorMenuExpanded,
                shape,
                searchText,
                searchFocus,
                loadMore,
                menuOperator,
                searchAnchor,
            )
        }
        // The anchor is read once into a local so that the null check below applies to the value
        // actually used.
        val anchor = searchAnchor.value
        // Before the header's first layout, the anchor is null, so an expanded flag shows nothing
        // yet. When onGloballyPositioned sets the anchor, this block recomposes and the popup
        // appears.
        if (operatorMenuExpanded.value && anchor != null) {
            // The positioner is rebuilt only when the anchor or the density changes. The same
            // object is reused across other recompositions.
            val positioner = remember(anchor, density) { ContextPopoverPositioner(anchor, 0) }
            // The popup is focusable and closes on an outside click. Both dismiss paths, like
            // choosing an operator, clear operatorMenuExpanded.
            Popup(
                popupPositionProvider = positioner,
                onDismissRequest = { operatorMenuExpanded.value = false },
                properties = PopupProperties(focusable = true, dismissOnClickOutside = true),
            ) {
                OperatorMenu(
                    column,
                    menuOperator,
                    display,
                    onOperatorChange,
                    operatorMenuExpanded,
                )
            }
        }
    }

    /**
     * Shows a "No results" caption for an empty list. Otherwise it shows one radio row per option,
     * in list order. A row is checked only when its id equals selectedValue. A click reports that
     * row's id and leaves all state changes to the caller.
     */
    @Composable
    internal fun ColumnScope.SingleSelectOptions(
        options: List<FilterSingleSelectOption>,
        selectedValue: String?,
        onSelect: (String) -> Unit,
        column: FilterColumn,
    ) {
        if (options.isEmpty()) {
            TangleText(
                text = "No results",
                modifier = Modifier.padding(TangleDesignSystem.spacing.medium),
                style = TangleDesignSystem.typography.bodySmall,
                color = DesignColors.Text.Neutral.secondary,
            )
        } else {
            // Test tags combine column.id.name with the option id, so duplicate option ids would
            // produce duplicate tags.
            options.forEach { option ->
                TanglePopoverRadioItem(
                    label = option.label,
                    checked = option.id == selectedValue,
                    onSelect = { onSelect(option.id) },
                    testTag = "ui-shell:filter-option:${column.id.name}:${option.id}",
                )
            }
        }
    }

    // Adds or removes one choice and reports the new ids with the labels of the choices still selected.
    private fun toggleChoice(
        selected: Boolean,
        selectedIds: List<String>,
        choice: FilterChoices.Choice,
        choices: List<FilterChoices.Choice>,
        onChange: (List<String>, List<String>) -> Unit,
    ) {
        // If selected is true, every occurrence of the choice's id is removed. Otherwise the id is
        // appended at the end. For example, with [a, b] and b currently selected, the result is
        // [a]; with b unselected, the result is [a, b, b].
        val updatedIds =
            if (selected) {
                selectedIds.filter { it != choice.id }
            } else {
                selectedIds + choice.id
            }
        // Labels are taken in the order of choices, not the order of updatedIds. Ids that no
        // choice matches get no label, so the two lists passed to onChange can differ in length.
        val labels = choices.filter { updatedIds.contains(it.id) }.map { it.label }
        onChange(updatedIds, labels)
    }

    /**
     * Passes textState's current value and an empty string as the last two arguments to emitRange,
     * along with both holders.
     */
    private fun notifyWithCurrentText(
        textState: MutableState<String>,
        onRangeChange: (String) -> Unit,
        otherState: MutableState<String>,
    ) {
        emitRange(onRangeChange, textState, otherState, textState.value, "")
    }

    /**
     * A thin forwarder that hands the typed amount to FilterMenu.onRelativeAmountEntered with the
     * current unit and text holders.
     */
    private fun emitRelativeAmount(
        onRangeChange: (String) -> Unit,
        unitState: MutableState<RelativeDateUnit>,
        textState: MutableState<String>,
        amount: String,
    ) {
        FilterMenu.onRelativeAmountEntered(onRangeChange, unitState, textState, amount)
    }

    /**
     * The same call as emitRelativeAmount, but with an empty amount.
     */
    private fun emitEmptyRelativeAmount(
        onRangeChange: (String) -> Unit,
        unitState: MutableState<RelativeDateUnit>,
        textState: MutableState<String>,
    ) {
        FilterMenu.onRelativeAmountEntered(onRangeChange, unitState, textState, "")
    }

    /** Keeps only the digits of [text], at most three of them. */
    private fun digitsOnly(text: String): String = text.filter { it.isDigit() }.take(3)

    private fun openMenu(setExpanded: (Boolean) -> Unit) {
        setExpanded(true)
    }

    /**
     * Converts layout coordinates into a ContextPopoverAnchor using the same whole-pixel rounding
     * as the search header, then gives it to onAnchor.
     */
    private fun reportAnchor(onAnchor: (ContextPopoverAnchor) -> Unit, coordinates: LayoutCoordinates) {
        val positionInWindow = coordinates.positionInWindow()
        onAnchor(
            ContextPopoverAnchor(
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
        onRangeChange: (String) -> Unit,
        unitState: MutableState<RelativeDateUnit>,
    ) {
        // Sends the text currently in textState together with the picked unit. The menu is closed
        // only after the new value has been emitted.
        FilterMenu.onRelativeAmountEntered(onRangeChange, unitState, textState, textState.value, u)
        setExpanded(false)
    }

    /** One menu row per `RelativeDateUnit`; the current unit is checked and disabled. */
    @Composable
    private fun relativeDateUnitItems(
        unitState: MutableState<RelativeDateUnit>,
        textState: MutableState<String>,
        onRangeChange: (String) -> Unit,
        setExpanded: (Boolean) -> Unit,
    ) {
        // Rows follow the enum's declaration order. Because the current unit's row is disabled,
        // picking the same unit again cannot re-emit a value.
        for (unit in RelativeDateUnit.entries) {
            val label = with(ContextBarFilterForms) { unit.pluralUnitName() }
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
                selected = unit == unitState.value,
                enabled = unit != unitState.value,
                testTag = "ui-shell:filter-relative-date-unit:${unit.name}",
            )
        }
    }

    @Composable
    private fun relativeDateUnitColumn(
        unitState: MutableState<RelativeDateUnit>,
        textState: MutableState<String>,
        onRangeChange: (String) -> Unit,
        setExpanded: (Boolean) -> Unit,
    ) {
        // Unit rows scroll once they pass the size340 height token.
        TanglePopoverScrollableColumn(maxHeight = SizeTokens.ImageSizes.size340) {
            relativeDateUnitItems(unitState, textState, onRangeChange, setExpanded)
        }
    }

    @Composable
    internal fun relativeDateUnitMenu(
        unitState: MutableState<RelativeDateUnit>,
        textState: MutableState<String>,
        onRangeChange: (String) -> Unit,
        setExpanded: (Boolean) -> Unit,
    ) {
        // The surface itself is not scrollable, so scrolling comes only from the inner column. Its
        // width is capped at the size200 token.
        TanglePopoverSurface(
            maxWidth = SizeTokens.ImageSizes.size200,
            maxHeight = SizeTokens.ImageSizes.size340,
            scrollable = false,
            testTag = "ui-shell:filter-relative-date-unit-menu",
        ) {
            relativeDateUnitColumn(unitState, textState, onRangeChange, setExpanded)
        }
    }

    /**
     * Overwrites the selection with index, without any check.
     */
    private fun selectIndex(index: Int, state: MutableState<Int>) {
        state.value = index
    }

    private fun clearIndexIfCurrent(index: Int, state: MutableState<Int>) {
        // Resets the selection to 0 only if it still points at index. For example, if state is 3,
        // index 3 gives 0, while index 2 leaves it at 3.
        if (state.value == index) {
            state.value = 0
        }
    }

    /** Selecting the current index again resets the selection to 0. */
    private fun toggleIndex(onSelect: (Int) -> Unit, current: Int, index: Int) {
        // For example, current 2 and index 2 report 0, while current 2 and index 5 report 5. The
        // caller decides where the value is stored.
        onSelect(if (current == index) 0 else index)
    }

    private fun applyButtonRole(receiver: SemanticsPropertyReceiver) {
        // Marks the semantics node as a button, so accessibility services announce the element as
        // one.
        receiver.role = Role.Button
    }

    /** Options with a tag match on its association key, the rest on their id. */
    private fun isOptionSelected(
        selectedKeys: Set<Any?>,
        selectedIds: Set<Any?>,
        option: FilterMultiSelectOption,
    ): Boolean {
        val tag = option.tag
        // A tagged option counts as selected only through selectedKeys, even if its id appears in
        // selectedIds.
        return if (tag != null) selectedKeys.contains(tag.associationKey) else selectedIds.contains(option.id)
    }

    /**
     * Draws one checkbox row. A disabled option gets no click handler and is drawn as disabled. An
     * enabled one hands its option, the current selected flag and all three value lists to
     * FilterMenu.toggleSelection, which reports the result through onCommit.
     */
    @Suppress("LongParameterList")
    @Composable
    private fun optionRow(
        option: FilterMultiSelectOption,
        isSelected: Boolean,
        currentValues: List<Tag>,
        appliedValues: List<String>,
        sessionValues: List<String>,
        onCommit: (List<Tag>, List<String>, List<String>) -> Unit,
        column: FilterColumn,
    ) {
        val label = option.label
        val enabled = !option.isDisabled
        val onClick: (() -> Unit)? = if (option.isDisabled) null else ({
            FilterMenu.toggleSelection(option, isSelected, currentValues, appliedValues, sessionValues, onCommit)
        })
        // Unlike the single-select rows, this test tag uses column.type.name rather than
        // column.id.name.
        TanglePopoverCheckboxItem(
            label = label,
            checked = isSelected,
            onCheckedChange = onClick,
            icon = option.icon,
            enabled = enabled,
            testTag = "ui-shell:filter-option:${column.type.name}:${option.id}",
        )
    }

    /**
     * Shows "No results" for an empty list. Otherwise it draws every option in the given order. In
     * multi-select mode with at least one selection, a "Selected · n" caption sits above the first
     * row and a hairline divider sits above the row at index n.
     */
    @Suppress("LongParameterList")
    @Composable
    internal fun multiSelectOptions(
        options: List<FilterMultiSelectOption>,
        spacing: SpacingScale,
        selectedKeys: Set<Any?>,
        selectedIds: Set<Any?>,
        isMultiSelect: Boolean,
        currentValues: List<Tag>,
        appliedValues: List<String>,
        sessionValues: List<String>,
        onCommit: (List<Tag>, List<String>, List<String>) -> Unit,
        column: FilterColumn,
    ) {
        if (options.isEmpty()) {
            TangleText(
                "No results",
                modifier = Modifier.padding(spacing.space16),
                style = TangleDesignSystem.typography.bodySmall,
                color = DesignColors.Text.Default.secondary,
            )
        } else {
            // This count decides where the caption and divider go. It uses the same test as each
            // row's checkbox.
            val selectedCount = options.count { option -> isOptionSelected(selectedKeys, selectedIds, option) }
            // For example, with 3 selected out of 7, the caption goes above index 0 and the
            // divider above index 3. If every option is selected, no index equals the count, so no
            // divider is drawn. The divider only separates the selected options from the rest when
            // those options come first in the list.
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
                            .background(DesignColors.AccentTheme.AccentPrimary.tone3),
                    )
                }
                // Checked again for each row so the checkbox state matches the count used above.
                val isSelected = isOptionSelected(selectedKeys, selectedIds, option)
                // Wrapped in a lambda so the tooltip branch and the plain branch draw exactly the
                // same row.
                val renderOption: @Composable () -> Unit = {
                    optionRow(option, isSelected, currentValues, appliedValues, sessionValues, onCommit, column)
                }

                // A non-null disabledReason wraps the row in a tooltip of up to two wrapped lines.
                // This depends only on the reason being present, not on isDisabled.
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

    /**
     * A popover header that always shows its back control. onBack, actionLabel and source are
     * passed straight to TanglePopoverHeader.
     */
    @Composable
    private fun filterMenuHeaderRow(title: String, onBack: (Any?) -> Unit, actionLabel: String, source: String) {
        TanglePopoverHeader(title, onBack, actionLabel = actionLabel, showBack = true, source = source)
    }
}

package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.ui.components.filters.FilterChoices
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.designsystem.DesignTokens
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverRadioItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverScrollableColumn
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons

internal object R {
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
        // The change is worked out from currentOperator and the existing values before either
        // operator state is overwritten. A null result means no value carries over, and only the
        // operator is reported.
        val change =
            resolveOperatorChange(
                column,
                currentOperator,
                newOperator,
                textValue,
                selectedValues,
                selectedLabels,
                choices,
            )
        // Both the menu state and the display state take the new operator before any callback
        // runs, so a callback that reads them sees the new operator.
        setOperatorState1(menuOperator, newOperator)
        setOperatorState2(display, newOperator)
        when (change) {
            null -> onOperatorOnly(newOperator)
            is OperatorChange.Single -> onSingleValue(newOperator, change.value)
            is OperatorChange.Multi ->
                onMultiValue(newOperator, change.values, change.labels, change.text)
        }
    }

    private fun updateTextState(state: MutableState<String>, text: String) {
        setTextState(state, text)
    }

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
        // The search box is shown only for single-select and multi-select shapes. Other shapes get
        // the label and the operator button alone.
        filterMenuHeader(
            label = column.label,
            operatorLabel = formatOperatorLabel(getOperatorState1(menuOperator)),
            onOperatorClick = { setFlagState(operatorMenuExpanded, true) },
            showSearch =
                shape == FilterInputShape.SingleSelect ||
                    shape == FilterInputShape.MultiSelect,
            searchValue = getTextState1(searchText),
            onSearchChange = { setTextState(searchText, it) },
            searchPlaceholder = column.label,
            searchScope = "ui-shell:filter-search:${column.id.name}",
            modifier =
                Modifier.onGloballyPositioned { coordinates ->
                    val position = coordinates.positionInWindow()
                    // The anchor is the header's window position, truncated to whole pixels,
                    // together with its size. It is rewritten on every global layout pass, so the
                    // operator popup follows the header when it moves.
                    setAnchorState(
                        searchAnchor,
                        ContextPopoverAnchor(
                            IntOffset(position.x.toInt(), position.y.toInt()),
                            coordinates.size,
                        ),
                    )
                },
            searchFocusRequester = searchFocus,
        )
        // loadMore is composed after the header inside the same surface, so anything it draws
        // appears below the search field.
        loadMore()
    }

    @Composable
    private fun ColumnScope.OperatorOptions(
        column: FilterColumn,
        menuOperator: MutableState<FilterOperator>,
        display: MutableState<FilterOperator>,
        onOperatorChange: (FilterOperator) -> Unit,
        operatorMenuExpanded: MutableState<Boolean>,
    ) {
        column.operators.forEach { operator ->
            val enabled = isOperatorAllowed(column, operator)
            val label = formatOperatorLabel(operator)
            // Every operator of the column is listed. Operators that isOperatorAllowed rejects are
            // shown disabled rather than hidden. The current operator is marked with a check, and
            // the others use the alternate style.
            TanglePopoverMenuItem(
                label = label,
                onClick = {
                    setOperatorState1(menuOperator, operator)
                    setOperatorState2(display, operator)
                    onOperatorChange(operator)
                    setFlagState(operatorMenuExpanded, false)
                },
                trailingIcon = if (operator == getOperatorState1(menuOperator)) AppIcons.Check else null,
                alternate = operator != getOperatorState1(menuOperator),
                enabled = enabled,
                scope = "ui-shell:filter-operator:${column.id.name}:${operator.name}",
            )
        }
    }

    @Composable
    private fun OperatorMenu(
        column: FilterColumn,
        menuOperator: MutableState<FilterOperator>,
        display: MutableState<FilterOperator>,
        onOperatorChange: (FilterOperator) -> Unit,
        operatorMenuExpanded: MutableState<Boolean>,
    ) {
        TanglePopoverSurface(
            minWidth = DesignTokens.SizeTokens.ImageSizes.size200,
            maxWidth = DesignTokens.SizeTokens.ImageSizes.size340,
            floating = true,
            scope = "ui-shell:filter-operator-menu:${column.id.name}",
        ) {
            TanglePopoverScrollableColumn {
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

    @Composable
    private fun FilterMenuPopup(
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
            minWidth = DesignTokens.SizeTokens.ImageSizes.size200,
            maxWidth = DesignTokens.SizeTokens.ImageSizes.size340,
            floating = false,
            scope = "ui-shell:filter-menu:${column.id.name}",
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
        val anchor = getLevelState1(searchAnchor)
        // The operator popup opens only once the search header has been laid out and has stored an
        // anchor. Until then, setting the expanded flag shows nothing.
        if (getFlagState1(operatorMenuExpanded) && anchor != null) {
            // The positioner is rebuilt only when the anchor or the density changes, so a header
            // that stays still keeps the same positioner across recompositions.
            val positioner = remember(anchor, density) { ContextPopoverPositioner(anchor, 0) }
            Popup(
                popupPositionProvider = positioner,
                onDismissRequest = { setFlagState(operatorMenuExpanded, false) },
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

    @Composable
    private fun ColumnScope.SingleSelectOptions(
        options: List<SelectOption>,
        selectedValue: String?,
        onSelect: (String) -> Unit,
        column: FilterColumn,
    ) {
        // An empty option list shows a placeholder instead of an empty menu.
        if (options.isEmpty()) {
            TangleText(
                text = "No results",
                modifier = Modifier.padding(TangleDesignSystem.spacing.medium),
                style = TangleDesignSystem.typography.bodySmall,
                color = DesignTokens.DesignColors.Text.Neutral.subdued,
            )
        } else {
            // Selection is matched by value, so a null selectedValue leaves every item unselected.
            // Options that share a value are all marked selected together and produce the same
            // scope string.
            options.forEach { option ->
                TanglePopoverRadioItem(
                    label = option.label,
                    selected = option.value == selectedValue,
                    onClick = { onSelect(option.value) },
                    scope = "ui-shell:filter-option:${column.id.name}:${option.value}",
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
        val updatedIds =
            if (selected) {
                // Deselecting drops every copy of the id, so an id listed twice is fully removed
                // in one toggle.
                selectedIds.filter { it != choice.id }
            } else {
                // Selecting appends without checking for the id, so a list that already holds it
                // ends up with a duplicate.
                selectedIds + choice.id
            }
        // Labels are taken in the order of choices, not the order of updatedIds, so ids and labels
        // can list the same selection in different orders. A selected id that is absent from
        // choices yields an id with no matching label.
        val labels = choices.filter { updatedIds.contains(it.id) }.map { it.label }
        onChange(updatedIds, labels)
    }
}

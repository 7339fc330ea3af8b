package com.velnoro.p3.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.ui.components.filters.FilterCatalogSnapshot
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.TangleSpacing
import kotlin.jvm.internal.Ref

object FilterMenu {

    private val decimalKeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)

    // Shapes edited through SelectableFilterInputField when operators are shown; assigned in init.
    private val operatorInputShapes: Set<FilterInputShape>

    /**
     * Picks one editor per input shape and routes its changes back as an operator plus text, or an
     * operator plus lists for list shapes; shapes matching no branch render nothing.
     */
    @Composable
    private fun renderSimpleFilterMenu(showOperators: Boolean, shape: FilterInputShape, column: FilterColumn, value: String, focusRequester: FocusRequester, onValueChange: (FilterOperator, String) -> Unit, operatorState: MutableState<FilterOperator>, spacing: TangleSpacing, toleranceText: String, density: Density, tolerancePopoverOpen: MutableState<Boolean>, relativeTimeMenuOpen: MutableState<Boolean>, selected: List<String>, onListChange: (FilterOperator, List<String>, List<String>, List<String>) -> Unit, catalog: FilterCatalogSnapshot?, present: List<String>, presentBounds: List<String>, filters: List<String>, filterSearch: String, rangeBounds: List<String>, additionalValues: List<String>, toleranceAnchor: MutableState<ContextPopoverAnchor?>, relativeTimeAnchor: MutableState<ContextPopoverAnchor?>, selectSearch: MutableState<String>) {
        // The operator-aware field takes precedence for every shape in operatorInputShapes, so
        // those shapes never reach the specific branches below while operators are shown.
        if (showOperators && shape in operatorInputShapes) {
            SelectableFilterInputField(
                column = column,
                shape = shape,
                operator = operatorState.value,
                value = value,
                focusRequester = focusRequester,
                onValueChange = { text -> emitOperatorText(onValueChange, operatorState, text) }
            )
        } else if (shape == FilterInputShape.TextInput || shape == FilterInputShape.NumericInput) {
            val numeric = shape == FilterInputShape.NumericInput
            // Every column except Bpm is treated as a percentage, which changes how numbers are
            // sanitized and formatted; this rule repeats in each numeric branch.
            val percent = column.id != FilterColumnId.Bpm
            TangleInputText(
                value = if (numeric) sanitizeNumber(value, percent) else value,
                onValueChange = { text -> emitTextInput(onValueChange, numeric, percent, operatorState, text) },
                onClear = { clearTextInput(onValueChange, operatorState) },
                placeholder = if (numeric) placeholderText(column) else column.placeholder ?: column.label,
                leading = TangleLeadingText.DefaultMedium,
                modifier = Modifier.padding(TangleDesignSystem.spacing.space8),
                focusRequester = focusRequester,
                accessibilityLabel = column.label,
                isError = false,
                value2FormatValue = if (numeric) { input -> formatFilterValue(percent, input) } else null,
                keyboardOptions = if (numeric) decimalKeyboardOptions else KeyboardOptions.Default
            )
        } else if (shape == FilterInputShape.NumericRange) {
            val percent = column.id != FilterColumnId.Bpm
            // A stored range splits into minimum and maximum text, each cleaned the same way as a
            // single numeric value.
            val (minimumText, maximumText) = splitRange(value)
            // Shared with the change handlers below.
            val minimum = Ref.ObjectRef<String>()
            minimum.element = sanitizeNumber(minimumText, percent)
            val maximum = Ref.ObjectRef<String>()
            maximum.element = sanitizeNumber(maximumText, percent)
            Row(
                modifier = Modifier.fillMaxWidth().padding(spacing.space8),
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the minimum field takes the focus requester, so focusing the range lands on
                // its lower bound.
                TangleInputText(
                    value = minimum.element,
                    onValueChange = { text -> updateRangeMinimum(minimum, percent, onValueChange, maximum, operatorState, text) },
                    onClear = { clearRangeMinimum(minimum, onValueChange, maximum, operatorState) },
                    placeholder = rangeBoundLabel(column, lower = true),
                    leading = TangleLeadingText.DefaultMedium,
                    modifier = Modifier.weight(1f),
                    focusRequester = focusRequester,
                    accessibilityLabel = "${column.label} minimum",
                    isError = false,
                    showClearButton = false,
                    value2FormatValue = { text -> formatRangeMinimum(percent, text) },
                    keyboardOptions = decimalKeyboardOptions
                )
                TangleText(
                    text = "and",
                    style = TangleDesignSystem.typography.bodyMedium,
                    color = DesignColors.Dark.Primary.tone60
                )
                // The maximum field has no focus requester and is reached only by the user moving
                // to it.
                TangleInputText(
                    value = maximum.element,
                    onValueChange = { text -> updateRangeMaximum(maximum, percent, onValueChange, minimum, operatorState, text) },
                    onClear = { clearRangeMaximum(maximum, onValueChange, minimum, operatorState) },
                    placeholder = rangeBoundLabel(column, lower = false),
                    leading = TangleLeadingText.DefaultMedium,
                    modifier = Modifier.weight(1f),
                    accessibilityLabel = "${column.label} maximum",
                    isError = false,
                    showClearButton = false,
                    value2FormatValue = { text -> formatRangeMaximum(percent, text) },
                    keyboardOptions = decimalKeyboardOptions
                )
            }
        } else if (shape == FilterInputShape.NumericTolerance && showOperators) {
            val percent = column.id != FilterColumnId.Bpm
            ToleranceFilterInput(
                toleranceValueLabel(column),
                toleranceRangeLabel(column),
                value,
                percent,
                toleranceText,
                focusRequester
            ) { text -> emitToleranceText(onValueChange, operatorState, text) }
        } else if (shape == FilterInputShape.NumericTolerance) {
            val percent = column.id != FilterColumnId.Bpm
            val (centerPart, tolerancePart) = splitTolerance(value)
            // Shared with the change handlers and the popup below.
            val center = Ref.ObjectRef<String>()
            center.element = sanitizeNumber(centerPart, percent)
            val tolerance = Ref.ObjectRef<String>()
            // Keeps at most two digits of the stored tolerance and falls back to 6 when none
            // remain, so "±10%" reads as 10 and a blank or non-numeric part reads as 6.
            tolerance.element = tolerancePart.filter(Char::isDigit).take(2).ifBlank { "6" }
            // Choices offered in the tolerance popup; the current tolerance need not be one of
            // them, since a stored two-digit value other than these is still shown.
            val options = listOf("6", "10", "16")
            Row(
                modifier = Modifier.fillMaxWidth().padding(spacing.space8),
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TangleInputText(
                    value = center.element,
                    onValueChange = { text -> updateToleranceCenter(tolerance, center, percent, onValueChange, operatorState, text) },
                    onClear = { clearTolerance(onValueChange, operatorState) },
                    placeholder = placeholderText(column),
                    leading = TangleLeadingText.DefaultMedium,
                    modifier = Modifier.weight(1f),
                    focusRequester = focusRequester,
                    accessibilityLabel = column.label,
                    isError = false,
                    value2FormatValue = { text -> formatToleranceCenter(percent, text) },
                    keyboardOptions = decimalKeyboardOptions
                )
                TangleText(
                    text = "±",
                    style = TangleDesignSystem.typography.bodyMedium,
                    color = DesignColors.Dark.Primary.tone60
                )
                // The button shows the tolerance as a percentage and records its position on every
                // layout so the popup can anchor to it.
                TangleButton(
                    text = tolerance.element + "%",
                    onClick = { openTolerancePopover(tolerancePopoverOpen) },
                    modifier = Modifier.onGloballyPositioned { coordinates -> storeToleranceAnchor(toleranceAnchor, coordinates) },
                    size = TangleButtonSize.Small,
                    subtone = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    icon = AppIcons.caretDown
                )
            }
            // The popup needs both the open flag and a measured anchor, so a click before the
            // button has been laid out shows nothing until positioning stores an anchor.
            if (tolerancePopoverOpen.value && toleranceAnchor.value != null) {
                val anchor = toleranceAnchor.value
                // The positioner is rebuilt only when the anchor or density changes; the non-null
                // assertion holds because the enclosing check already required an anchor.
                val positioner = remember(anchor, density) { ContextPopoverPositioner(toleranceAnchor.value!!, 0) }
                // Popup is focusable and dismisses on an outside click, closing through the same
                // flag the button opens.
                Popup(popupPositionProvider = positioner, onDismissRequest = { closeTolerancePopover(tolerancePopoverOpen) }, properties = PopupProperties(focusable = true, dismissOnClickOutside = true)) {
                    TolerancePopupContent(column, options, tolerance, center, percent, onValueChange, tolerancePopoverOpen, operatorState)
                }
            }
        } else if (shape == FilterInputShape.TimeInput) {
            TimeInputFilterMenu(
                value = value,
                operator = operatorState.value,
                focusRequester = focusRequester,
                onValueChange = { text -> emitTimeText(onValueChange, operatorState, text) }
            )
        } else if (shape == FilterInputShape.TimeRange) {
            TimeRangeFilterMenu(
                value = value,
                operator = operatorState.value,
                focusRequester = focusRequester,
                onValueChange = { text -> emitSecondaryText(onValueChange, operatorState, text) }
            )
        } else if (shape == FilterInputShape.DateInput) {
            DateInputFilterMenu(
                column = column,
                operator = operatorState.value,
                value = value,
                focusRequester = focusRequester,
                onValueChange = { text -> emitTertiaryText(onValueChange, operatorState, text) }
            )
        } else if (shape == FilterInputShape.DateRange) {
            DateRangeFilterMenu(
                column = column,
                operator = operatorState.value,
                value = value,
                focusRequester = focusRequester,
                onValueChange = { text -> emitDateRangeText(onValueChange, operatorState, text) }
            )
        } else if (shape == FilterInputShape.RelativeDate) {
            RelativeTimeFilterMenu(
                value = value,
                operator = operatorState.value,
                focusRequester = focusRequester,
                menuOpen = relativeTimeMenuOpen.value,
                anchor = relativeTimeAnchor.value,
                onMenuOpenChange = { open -> setFlagState(relativeTimeMenuOpen, open) },
                onAnchor = { anchor -> setBoundsState(relativeTimeAnchor, anchor) },
                onValueChange = { text -> emitRelativeDateText(onValueChange, operatorState, text) }
            )
        } else if (shape == FilterInputShape.CheckboxList) {
            CheckboxListFilterMenu(
                column = column,
                selected = selected
            ) { include, exclude -> emitCheckboxSelection(onListChange, operatorState, include, exclude) }
        } else if (shape == FilterInputShape.SingleSelect) {
            SingleSelectFilterMenu(
                column = column,
                search = selectSearch.value,
                value = value,
                onValueChange = { selectedValue -> emitSingleSelectText(onValueChange, operatorState, selectedValue) }
            )
        } else if (shape == FilterInputShape.MultiSelect) {
            MultiSelectFilterMenu(
                column = column,
                search = selectSearch.value,
                catalog = catalog,
                present = present,
                presentBounds = presentBounds,
                filters = filters,
                filterSearch = filterSearch,
                rangeBounds = rangeBounds,
                selected = selected,
                additionalValues = additionalValues,
                onValueChange = { include, exclude, bounds -> emitMultiSelection(onListChange, operatorState, include, exclude, bounds) }
            )
        } else if (shape == FilterInputShape.StarPicker) {
            StarPickerFilterMenu(
                value = value.toIntOrNull()?.coerceIn(0, 5) ?: 0,
                focusRequester = focusRequester,
                onValueChange = { stars -> emitStarRating(onValueChange, operatorState, stars) }
            )
        }
    }

}

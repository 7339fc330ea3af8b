package com.velnoro.p3.ui.shell.contextbar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.domain.filtering.RelativeDateUnit
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverScrollableColumn
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import kotlin.jvm.internal.Ref

// Helpers that format, store and commit filter values, and the composable menu bodies
// for the tolerance options.
object FilterMenu {

    /**
     * Options are compared by string, so the preset equal to the selected value is shown checked
     * and cannot be clicked again.
     */
    @Composable
    private fun renderToleranceOptions(
        toleranceOptions: List<String>,
        selectedList: Ref.ObjectRef<String>,
        column: FilterColumn,
        draft: Ref.ObjectRef<String>,
        useIntegerValues: Boolean,
        onEmitPayload: (FilterOperator, String) -> Unit,
        popoverOpen: MutableState<Boolean>,
        operator: MutableState<FilterOperator>,
        scope: ColumnScope,
    ) {
        // One menu item per tolerance preset; the selected one is checked and disabled.
        toleranceOptions.forEach { tolerance ->
            TanglePopoverMenuItem(
            text = "$tolerance%",
            onClick = {
            commitAndCloseFilter(
                draft = draft,
                tolerance = tolerance,
                useIntegerValues = useIntegerValues,
                selectedList = selectedList,
                onEmitPayload = onEmitPayload,
                popoverOpen = popoverOpen,
                operator = operator
            )
        },
            trailingIcon = if (tolerance == selectedList.element) AppIcons.check else null,
            enabled = tolerance != selectedList.element,
            testTag = "ui-shell:filter-tolerance:${column.id.name}:$tolerance"
            )
        }
    }

    @Composable
    private fun renderToleranceMenuBody(
        toleranceOptions: List<String>,
        selectedList: Ref.ObjectRef<String>,
        column: FilterColumn,
        draft: Ref.ObjectRef<String>,
        useIntegerValues: Boolean,
        onEmitPayload: (FilterOperator, String) -> Unit,
        popoverOpen: MutableState<Boolean>,
        operator: MutableState<FilterOperator>,
        scope: ColumnScope,
    ) {
        // Wraps the tolerance options in the shared scroll shell.
        TanglePopoverScrollableColumn(null) {
            // The scrollable column's own scope is passed down, not the outer one.
            renderToleranceOptions(toleranceOptions, selectedList, column, draft, useIntegerValues, onEmitPayload, popoverOpen, operator, this)
        }
    }

    @Composable
    private fun renderToleranceMenu(
        column: FilterColumn,
        toleranceOptions: List<String>,
        selectedList: Ref.ObjectRef<String>,
        draft: Ref.ObjectRef<String>,
        useIntegerValues: Boolean,
        onEmitPayload: (FilterOperator, String) -> Unit,
        popoverOpen: MutableState<Boolean>,
        operator: MutableState<FilterOperator>,
    ) {
        // Popover surface holding the tolerance preset list.
        TanglePopoverSurface(
            minWidth = SizeTokens.ImageSizes.size200,
            maxWidth = SizeTokens.ImageSizes.size340,
            scrollable = false,
            testTag = "ui-shell:filter-tolerance-menu:${column.id.name}",
        ) {
            // The surface's scope becomes the scope argument of the body.
            renderToleranceMenuBody(toleranceOptions, selectedList, column, draft, useIntegerValues, onEmitPayload, popoverOpen, operator, this)
        }
    }

    private fun onRelativeAmountEntered(
        onEmitPayload: (String) -> Unit,
        relativeUnit: MutableState<RelativeDateUnit>,
        relativeAmount: MutableState<String>,
        amount: String,
        unit: RelativeDateUnit = relativeUnit.value,
    ) {
        // Keep only digits and at most three of them, so "1a2b34" is stored as "123". Pasted text
        // can never grow past three digits.
        val digits = amount.filter { it.isDigit() }.take(3)
        relativeAmount.value = digits
        relativeUnit.value = unit
        // An empty amount (for example, the user deleted every digit) emits an empty payload,
        // which clears the relative-date value.
        if (relativeAmount.value.isBlank()) {
            onEmitPayload("")
        } else {
            val parsedAmount = relativeAmount.value.toIntOrNull()
            // "0", or digits that fail to parse, are kept in the field but emit nothing. The last
            // payload that was emitted stays in effect until a positive amount is typed.
            if (parsedAmount != null && parsedAmount > 0) {
                // The payload is "<amount>:<unit name>", built from the stored state rather than
                // the raw input, so it always uses the filtered digits.
                onEmitPayload("${relativeAmount.value}:${relativeUnit.value.name}")
            }
        }
    }

    // Value matching over the given fields, or a case-insensitive substring search.
    private fun matchesQuery(
        matchValues: Boolean,
        query: String,
        primary: String,
        secondary: String? = null,
        tertiary: String? = null,
    ): Boolean =
        if (matchValues) {
            // In value-matching mode the fields are passed in the order primary, tertiary,
            // secondary, and nulls are dropped.
            matchesFilterValues(query, listOfNotNull(primary, tertiary, secondary))
        } else {
            // A blank query matches everything. The tertiary field is only consulted in
            // value-matching mode, never in substring mode.
            query.isBlank() || primary.contains(query, ignoreCase = true) ||
                secondary?.contains(query, ignoreCase = true) == true
        }

    // Whether the saved filter refers to targetId, directly or through other saved filters.
    private fun referencesSavedFilter(
        visited: MutableSet<String>,
        targetId: String,
        savedFilters: List<SavedFilter>,
        savedFilter: SavedFilter,
    ): Boolean {
        // The visited set is shared across the whole walk. A filter reached a second time answers
        // false, which stops reference cycles from recursing forever. This also means a caller
        // must pass a fresh set for each top-level query.
        if (!visited.add(savedFilter.id)) {
            return false
        }
        // A saved filter with no payload cannot reference anything.
        val payload = savedFilter.payload ?: return false
        // References can sit in plain rows, advanced rows, or rows nested inside advanced groups,
        // so all three are scanned. Only rows that point at saved filters contribute ids.
        val referencedIds = (payload.rows + payload.advancedRows + payload.advancedGroups.flatMap { it.rows })
            .asSequence()
            .filter { isSavedFilterRow(it) }
            .flatMap { selectedIdsSequence(it) }
            .toSet()
        // A direct reference is checked first, so the recursion below only runs when there is no
        // direct hit.
        if (referencedIds.contains(targetId)) {
            return true
        }
        return referencedIds.any { id ->
            val referenced = savedFilters.firstOrNull { it.id == id }
            // Ids that no longer match any saved filter are skipped rather than treated as a
            // reference.
            if (referenced != null) referencesSavedFilter(visited, targetId, savedFilters, referenced) else false
        }
    }

    private fun noOp() {
    }

    private fun commitAndCloseFilter(
        draft: Ref.ObjectRef<String>,
        tolerance: String,
        useIntegerValues: Boolean,
        selectedList: Ref.ObjectRef<String>,
        onEmitPayload: (FilterOperator, String) -> Unit,
        popoverOpen: MutableState<Boolean>,
        operator: MutableState<FilterOperator>,
    ) {
        // The current draft is applied together with the chosen tolerance before the popover
        // closes, so the emitted payload reflects the new tolerance.
        parseAndApplyValue(draft, useIntegerValues, selectedList, onEmitPayload, operator, draft.element, tolerance)
        // Closing happens after the emit, so a tolerance click both commits and dismisses the
        // menu.
        popoverOpen.value = false
    }

    private fun emitValue(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    private fun emitFormattedValue(onEmitPayload: (FilterOperator, String) -> Unit, numeric: Boolean, useIntegerValues: Boolean, operator: MutableState<FilterOperator>, text: String) {
        // Only numeric columns go through number sanitizing; text is emitted as typed.
        val formatted = if (numeric) sanitizeNumber(text, useIntegerValues) else text
        onEmitPayload(operator.value, formatted)
    }

    private fun emitEmptyValue(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>) {
        onEmitPayload(operator.value, "")
    }

    private fun enableInputFocus(inputFocused: MutableState<Boolean>) {
        inputFocused.value = true
    }

    private fun storeAnchorBounds(popoverBounds: MutableState<ContextPopoverAnchor?>, coordinates: LayoutCoordinates) {
        // The window position is a float and is truncated by toInt, so 12.7 becomes 12.
        val position = coordinates.positionInWindow()
        popoverBounds.value =
            ContextPopoverAnchor(
                offset = androidx.compose.ui.unit.IntOffset(
                    x = position.x.toInt(),
                    y = position.y.toInt(),
                ),
                size = coordinates.size,
            )
    }

    private fun disableInputFocus(inputFocused: MutableState<Boolean>) {
        inputFocused.value = false
    }

    private fun formatFilterValue(useIntegerValues: Boolean, text: String): String =
        sanitizeNumber(text, useIntegerValues)

    private fun emitLowerBoundValue(editingLow: Ref.ObjectRef<String>, useIntegerValues: Boolean, onEmitPayload: (FilterOperator, String) -> Unit, editingHigh: Ref.ObjectRef<String>, operator: MutableState<FilterOperator>, text: String) {
        editingLow.element = sanitizeNumber(text, useIntegerValues)
        // The range is always rebuilt from both stored bounds, so editing the low end keeps
        // whatever high end is already stored.
        onEmitPayload(operator.value, joinRange(editingLow.element, editingHigh.element))
    }

    private fun emitClearedLowerBound(editingLow: Ref.ObjectRef<String>, onEmitPayload: (FilterOperator, String) -> Unit, editingHigh: Ref.ObjectRef<String>, operator: MutableState<FilterOperator>) {
        // Clearing the low bound leaves the high bound in place. The joined range then has only an
        // upper end.
        editingLow.element = ""
        onEmitPayload(operator.value, joinRange(editingLow.element, editingHigh.element))
    }

    private fun formatUpperBound(useIntegerValues: Boolean, text: String): String =
        sanitizeNumber(text, useIntegerValues)

    private fun emitUpperBoundValue(editingHigh: Ref.ObjectRef<String>, useIntegerValues: Boolean, onEmitPayload: (FilterOperator, String) -> Unit, editingLow: Ref.ObjectRef<String>, operator: MutableState<FilterOperator>, text: String) {
        editingHigh.element = sanitizeNumber(text, useIntegerValues)
        // Mirrors the lower-bound case: the stored low end is reused as it is.
        onEmitPayload(operator.value, joinRange(editingLow.element, editingHigh.element))
    }

    private fun emitClearedUpperBound(editingHigh: Ref.ObjectRef<String>, onEmitPayload: (FilterOperator, String) -> Unit, editingLow: Ref.ObjectRef<String>, operator: MutableState<FilterOperator>) {
        // Only the high bound is cleared; the low bound survives in the joined range.
        editingHigh.element = ""
        onEmitPayload(operator.value, joinRange(editingLow.element, editingHigh.element))
    }

    private fun formatRangeValue(useIntegerValues: Boolean, text: String): String =
        sanitizeNumber(text, useIntegerValues)

    /**
     * The value is re-applied with the tolerance that is already selected, so the tolerance is
     * kept when the bounds change.
     */
    private fun emitBothBoundsValue(selectedTolerance: Ref.ObjectRef<String>, draft: Ref.ObjectRef<String>, useIntegerValues: Boolean, onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        parseAndApplyValue(
            draft,
            useIntegerValues,
            selectedTolerance,
            onEmitPayload,
            operator,
            value,
            selectedTolerance.element,
        )
    }

    private fun emitEmptyRange(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>) {
        onEmitPayload(operator.value, "")
    }

    private fun emitRangeString(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    private fun formatOperatorValue(useIntegerValues: Boolean, value: String): String =
        sanitizeNumber(value, useIntegerValues)

    private fun emitTextValue(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    private fun emitSecondaryText(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    private fun emitTertiaryText(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    private fun emitQuaternaryText(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun setBounds(state: MutableState<ContextPopoverAnchor?>, value: ContextPopoverAnchor) {
        state.value = value
    }

    private fun emitQuinaryText(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    private fun emitEmptyListsChange(onEmitCatalogPayload: (FilterOperator, List<String>, List<String>, List<String>) -> Unit, operator: MutableState<FilterOperator>, first: List<String>, second: List<String>) {
        // The first list is always sent empty; only the second and third lists are forwarded.
        onEmitCatalogPayload(operator.value, emptyList(), first, second)
    }

    private fun emitSenaryText(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, value: String) {
        onEmitPayload(operator.value, value)
    }

    private fun emitThreeListsChange(onEmitCatalogPayload: (FilterOperator, List<String>, List<String>, List<String>) -> Unit, operator: MutableState<FilterOperator>, first: List<String>, second: List<String>, third: List<String>) {
        onEmitCatalogPayload(operator.value, first, second, third)
    }

    private fun emitIndexLabel(onEmitPayload: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, index: Int) {
        // Index 0 emits an empty value, which clears the filter; any other index is sent as its
        // decimal text.
        onEmitPayload(operator.value, if (index == 0) "" else "$index")
    }

}

/*
 * Draws the compact editor for one filter column and picks the layout from the input shape. Text
 * and single numbers use one CompactFilterField that shows the passed value. Numeric ranges, times
 * and time ranges use CompactFieldPair rows filled by FilterMenu render helpers. These helpers
 * share remembered MutableState holders and report every edit through onValueChange. The
 * remembered holders are keyed only on operator, so an outside change to value does not reset them
 * while the operator stays the same.
 */
package com.velnoro.p3.ui.shell.contextbar

import com.velnoro.app.ui.shell.contextbar.CompactFilterField
import com.velnoro.app.ui.shell.contextbar.columnDisplayName
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.sanitizeNumber
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.rangeBoundLabel
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.splitRange
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.toHoursAndMinutes
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.splitTimeRange
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterOperator

/**
 * Lays out the labelled input fields for one filter column, choosing the field set from the input shape.
 * Field states are re-created whenever the operator changes.
 */
@Composable
internal fun CompactLabelledFields(
    column: FilterColumn,
    inputShape: FilterInputShape,
    operator: FilterOperator,
    value: String,
    focusRequester: FocusRequester,
    onValueChange: (String) -> Unit,
) {
    // The Bpm column is the one column edited as whole numbers, and it uses its lower range bound
    // label as the single-value placeholder.
    val isBpm = column.id == FilterColumnId.Bpm
    val spacing = TangleDesignSystem.spacing

    // NoValue and DiscreteOptions draw nothing in this composable, and any other shape also falls
    // through to Unit.
    when (inputShape) {
        FilterInputShape.TextInput -> {
            // Free text is passed through unchanged, and the placeholder falls back to the column
            // label when the column has no placeholder of its own.
            CompactFilterField(
                label = columnDisplayName(column),
                text = value,
                onValueChange = onValueChange,
                statusText = "compact-filter-number-value",
                placeholder = column.placeholder ?: column.label,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                focusRequester = focusRequester,
            )
        }

        FilterInputShape.NumericInput -> {
            // For Bpm this is false, so sanitizing strips decimals and the keyboard becomes Number
            // instead of Decimal.
            val allowDecimals = !isBpm
            // The shown text is re-sanitized on every recomposition, and edits go through
            // onNumberTextChange with the same allowDecimals flag, so the displayed text and the
            // reported text follow one rule. For the placeholder, takeIf gives null for non-Bpm
            // columns, so the elvis falls back to the column placeholder or an empty string.
            CompactFilterField(
                label = columnDisplayName(column),
                text = sanitizeNumber(value, allowDecimals),
                onValueChange = { newValue -> FilterMenu.onNumberTextChange(onValueChange, allowDecimals, newValue) },
                statusText = "compact-filter-number-value",
                placeholder = rangeBoundLabel(column, true).takeIf { isBpm } ?: column.placeholder.orEmpty(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (allowDecimals) KeyboardType.Decimal else KeyboardType.Number,
                    imeAction = ImeAction.Done,
                ),
                focusRequester = focusRequester,
            )
        }

        FilterInputShape.NumericRange -> {
            val allowDecimals = !isBpm
            // This split runs on every recomposition, but its parts only seed the states below
            // when the operator key changes.
            val (rawFrom, rawTo) = splitRange(value)
            // Because remember is keyed on operator, typed text survives recompositions and
            // external value updates until the operator switches, which re-seeds both bounds from
            // the current value.
            val fromValue = remember(operator) { mutableStateOf(sanitizeNumber(rawFrom, allowDecimals)) }
            val toValue = remember(operator) { mutableStateOf(sanitizeNumber(rawTo, allowDecimals)) }
            val splitKeyboard = KeyboardOptions(
                keyboardType = if (allowDecimals) KeyboardType.Decimal else KeyboardType.Number,
                imeAction = ImeAction.Done,
            )

            // Each renderer gets both bound states so it can build the combined range from its own
            // edit plus the other bound. Only the first field receives the focus requester.
            // conjunction keeps its default here.
            CompactFieldPair(
                first = { modifier ->
                    FilterMenu.renderCompactNumberFrom(
                        column = column,
                        minText = fromValue,
                        allowDecimal = allowDecimals,
                        onChange = onValueChange,
                        maxText = toValue,
                        keyboardOptions = splitKeyboard,
                        focusRequester = focusRequester,
                        modifier = modifier,
                    )
                },
                second = { modifier ->
                    FilterMenu.renderCompactNumberTo(
                        column = column,
                        minText = fromValue,
                        allowDecimal = allowDecimals,
                        onChange = onValueChange,
                        maxText = toValue,
                        keyboardOptions = splitKeyboard,
                        modifier = modifier,
                    )
                },
            )
        }

        FilterInputShape.TimeInput -> {
            // The parse runs only when the operator changes, and its two parts seed the minutes
            // and seconds holders that both fields share.
            val (rawMinutes, rawSeconds) = remember(operator) { toHoursAndMinutes(value) }
            val minutes = remember(operator) { mutableStateOf(rawMinutes) }
            val seconds = remember(operator) { mutableStateOf(rawSeconds) }
            val timeKeyboard = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done)

            // Both renderers receive minutes and seconds so either edit can report the full time.
            // conjunction is passed as null, while the numeric range leaves it at its default.
            CompactFieldPair(
                first = { modifier ->
                    FilterMenu.renderCompactMinutes(
                        minutes = minutes,
                        onChange = onValueChange,
                        seconds = seconds,
                        keyboardOptions = timeKeyboard,
                        focusRequester = focusRequester,
                        modifier = modifier,
                    )
                },
                second = { modifier ->
                    FilterMenu.renderCompactSeconds(
                        seconds = seconds,
                        onChange = onValueChange,
                        minutes = minutes,
                        keyboardOptions = timeKeyboard,
                        modifier = modifier,
                    )
                },
                conjunction = null,
            )
        }

        FilterInputShape.TimeRange -> {
            // splitTimeRange yields one pair per bound, and first and second seed the minutes and
            // seconds states of that bound. All four states reset together when the operator
            // changes.
            val (fromParts, toParts) = remember(operator) { splitTimeRange(value) }
            val fromMinutes = remember(operator) { mutableStateOf(fromParts.first) }
            val fromSeconds = remember(operator) { mutableStateOf(fromParts.second) }
            val toMinutes = remember(operator) { mutableStateOf(toParts.first) }
            val toSeconds = remember(operator) { mutableStateOf(toParts.second) }
            val timeKeyboard = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done)

            // The two bound rows are stacked vertically with space12 between them and aligned to
            // the start.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(spacing.space12),
                horizontalAlignment = Alignment.Start,
            ) {
                // The loop draws the From row and then the To row, and isFrom tells each row which
                // pair of states it edits. All four states go to every renderer so any single edit
                // can rebuild the whole range before calling onValueChange.
                listOf("From" to true, "To" to false).forEach { (label, isFrom) ->
                    CompactFieldPair(
                        first = { modifier ->
                            FilterMenu.renderMinutesInput(
                                boundLabel = label,
                                isFrom = isFrom,
                                fromMinutes = fromMinutes,
                                fromSeconds = fromSeconds,
                                onChange = onValueChange,
                                toMinutes = toMinutes,
                                toSeconds = toSeconds,
                                keyboardOptions = timeKeyboard,
                                focusRequester = focusRequester,
                                modifier = modifier,
                            )
                        },
                        second = { modifier ->
                            FilterMenu.renderSecondsInput(
                                boundLabel = label,
                                isFrom = isFrom,
                                fromMinutes = fromMinutes,
                                fromSeconds = fromSeconds,
                                onChange = onValueChange,
                                toMinutes = toMinutes,
                                toSeconds = toSeconds,
                                keyboardOptions = timeKeyboard,
                                modifier = modifier,
                            )
                        },
                        conjunction = null,
                    )
                }
            }
        }

        // These shapes need no labelled fields here.
        FilterInputShape.NoValue,
        FilterInputShape.DiscreteOptions,
        -> Unit
        // The other shapes have editors of their own.
        else -> Unit
    }
}

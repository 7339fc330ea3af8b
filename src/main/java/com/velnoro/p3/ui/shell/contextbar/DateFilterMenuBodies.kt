/*
 * Composable bodies for date filter menus: one field for a single date, and two fields for a
 * range. Each body holds its digits in remembered state, seeded from the incoming value through
 * digitsOnlyTake8. That state is rebuilt whenever the operator or the value changes. Edits and
 * clears go to updateValue or emitRange together with the caller's callback, and those functions
 * receive the state holders as well as the new text.
 */
package com.velnoro.p3.ui.shell.contextbar

import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.digitsOnlyTake8
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.app.ui.shell.contextbar.DateMaskVisualTransformation
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterOperator

/**
 * Single-text-field date input. Typed digits are shown as DD/MM/YYYY
 * through [DateMaskVisualTransformation].
 */
@Composable
internal fun DateInputFilterMenuBody(
    column: FilterColumn,
    operator: FilterOperator,
    value: String,
    requester: FocusRequester,
    commit: (String) -> Unit,
) {
    // Raw digits, re-seeded whenever the operator or the value changes.
    val raw = remember(operator, value) {
        // Seeding through the same function used as the field's transform keeps the first shown
        // text in the same form as text typed later.
        mutableStateOf(digitsOnlyTake8(value))
    }
    val tokens = TangleDesignSystem.spacing
    // Both callbacks are remembered on raw and commit, so the same lambda is reused across
    // recompositions until the state holder or the callback changes.
    TangleInputText(
        value = raw.value,
        onValueChange = remember(raw, commit) { { s: String -> updateValue(commit, raw, s) } },
        onClear = remember(raw, commit) { { updateValue(commit, raw, "") } },
        placeholder = column.placeholder ?: "DD/MM/YYYY",
        leadingText = TangleLeadingText.DefaultMedium,
        label = column.label,
        modifier = Modifier.padding(tokens.space8),
        focusRequester = requester,
        transform = ::digitsOnlyTake8,
        visualTransformation = DateMaskVisualTransformation(),
    )
}

/**
 * Two date inputs separated by "and". The value holds both ends
 * separated by `".."`.
 */
@Composable
internal fun DateRangeFilterMenuBody(
    column: FilterColumn,
    operator: FilterOperator,
    value: String,
    requester: FocusRequester,
    onChange: (String) -> Unit,
) {
    val tokens = TangleDesignSystem.spacing
    // Seed each half from either side of the ".." in the value.
    val halves = remember(operator, value) {
        // The limit of 2 keeps any further ".." inside the second half, so "a..b..c" gives "a" and
        // "b..c". With no ".." at all there is one element, getOrNull(1) is null and the end half
        // becomes empty. An empty value gives two empty halves.
        val split = value.split("..", limit = 2)
        digitsOnlyTake8(split.getOrNull(0).orEmpty()) to
            digitsOnlyTake8(split.getOrNull(1).orEmpty())
    }
    // From and to use the same keys as halves, so both are rebuilt together whenever the operator
    // or the value changes.
    val from = remember(operator, value) { mutableStateOf(halves.first) }
    val to = remember(operator, value) { mutableStateOf(halves.second) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(tokens.space8),
        verticalArrangement = Arrangement.spacedBy(tokens.space8),
    ) {
        // Each callback passes the live text of the other half, read from its state when called,
        // so emitRange always gets both ends.
        TangleInputText(
            value = from.value,
            onValueChange = remember(from, to, onChange) {
                { s: String -> emitRange(onChange, from, to, s, to.value) }
            },
            onClear = remember(from, to, onChange) { { emitRange(onChange, from, to, "", to.value) } },
            placeholder = column.placeholder ?: "DD/MM/YYYY",
            leadingText = TangleLeadingText.DefaultMedium,
            label = column.label + " start date",
            focusRequester = requester,
            transform = ::digitsOnlyTake8,
            visualTransformation = DateMaskVisualTransformation(),
        )
        TangleText("and", style = TangleDesignSystem.typography.labelStyle, color = DesignColors.DarkTheme.DarkPrimary.tone6)
        // Only the start field takes the focus requester. Padding comes from the enclosing Column
        // rather than a modifier here.
        TangleInputText(
            value = to.value,
            onValueChange = remember(from, to, onChange) {
                { s: String -> emitRange(onChange, from, to, from.value, s) }
            },
            onClear = remember(from, to, onChange) { { emitRange(onChange, from, to, from.value, "") } },
            placeholder = column.placeholder ?: "DD/MM/YYYY",
            leadingText = TangleLeadingText.DefaultMedium,
            label = column.label + " end date",
            transform = ::digitsOnlyTake8,
            visualTransformation = DateMaskVisualTransformation(),
        )
    }
}

/*
 * Builds the header of a filter popover, and provides helpers that turn typed field text into
 * filter values. The header composable lays out a title row with an action button, an optional
 * search field and a divider. The helpers clean raw text with the ContextBarFilterForms functions
 * and write the cleaned text back into caller-owned holders so the fields show it. They then pass
 * a combined string to a callback. For single dates, clearing the field emits an empty string, and
 * text that is not a valid date emits nothing.
 */
package com.velnoro.p3.ui.shell.contextbar

import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.sanitizeNumber
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.joinWithColon
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.formatMinuteRange
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.digitsOnlyTake8
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.isValidDate
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.formatDate
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.parseDate
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSearch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import kotlin.jvm.internal.Ref

/**
 * Keeps no state: all text, callbacks and the focus requester come from the caller, so the caller
 * can move focus to the action button.
 */
@Composable
internal fun FilterMenuHeader(title: String, accessibilityActionLabel: String, onActionClick: () -> Unit, showSection: Boolean, sectionTitle: String, onSectionValueChange: (String) -> Unit, leftFieldPlaceholder: String, rightFieldPlaceholder: String, filterFieldShape: Modifier, requester: FocusRequester) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(TangleDesignSystem.spacing.inset), horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.inset), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the title the space the button leaves, and one line with ellipsis
            // keeps a long title from pushing the button off the row.
            TangleText(title, Modifier.weight(1f), TangleDesignSystem.typography.heading, com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkPrimary.tone4, 1, overflow = TextOverflow.Ellipsis)
            // The focus requester is chained onto the caller's filterFieldShape modifier, so
            // requesting focus on it targets this button.
            TangleButton(accessibilityActionLabel, onActionClick, filterFieldShape.focusRequester(requester).semantics { }, TangleButtonSize.ExtraSmall, TangleButtonAppearance.Link, TangleButtonTone.Neutral, AppIcons.caretDown(), null, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The search field takes leftFieldPlaceholder as its placeholder and rightFieldPlaceholder
        // as its test tag.
        if (showSection) { TanglePopoverSection(null) { TanglePopoverSearch(sectionTitle, onSectionValueChange, placeholder = leftFieldPlaceholder, testTag = rightFieldPlaceholder) } }
        // The divider height comes from the stroke token, and it is drawn whether or not the
        // search section is shown.
        Box(modifier = Modifier.fillMaxWidth().height(TangleDesignSystem.strokes.divider).background(com.velnoro.p3.ui.designsystem.tokens.DesignColors.AccentTheme.AccentPrimary.tone3))
    }
}

/**
 * Built once from every FilterInputShape entry.
 */
private val allInputShapes: Set<FilterInputShape> = FilterInputShape.entries.toSet()

/**
 * Looks up the input shape this column uses for the operator and checks it against the set built
 * from every entry.
 */
internal fun FilterColumn.isOperatorAllowed(operator: FilterOperator) = inputShapeFor(operator) in allInputShapes

/**
 * Changes only the first character, so "is after" becomes "Is after". Titlecase is used, so a
 * character with its own titlecase form gets that form. An empty label comes back unchanged.
 */
internal fun formatOperatorLabel(operator: FilterOperator) = operator.label.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

/**
 * The cleaned texts are stored in the Ref holders before the callback runs, so the caller reads
 * the same parts that were joined. The second part keeps only digits and at most two of them, so
 * "7m45" becomes "74". The operator is read at call time.
 */
internal fun parseAndApplyValue(dateText: Ref.ObjectRef<String>, allowNegative: Boolean, durationText: Ref.ObjectRef<String>, onValueParsed: (FilterOperator, String) -> Unit, operator: MutableState<FilterOperator>, dateInput: String, durationInput: String) { dateText.element = sanitizeNumber(dateInput, allowNegative); durationText.element = durationInput.filter { it.isDigit() }.take(2); onValueParsed(operator.value, joinWithColon(dateText.element, durationText.element)) }

/**
 * Reads the four states at call time and passes them to formatMinuteRange in the order hour,
 * minute, from, to.
 */
private fun emitCombined(emit: (String) -> Unit, hour: MutableState<String>, minute: MutableState<String>, from: MutableState<String>, to: MutableState<String>) { emit(formatMinuteRange(hour.value, minute.value, from.value, to.value)) }

/**
 * Same as emitCombined, with value and unit as the first pair.
 */
private fun emitCombinedValue(emit: (String) -> Unit, value: MutableState<String>, unit: MutableState<String>, from: MutableState<String>, to: MutableState<String>) { emit(formatMinuteRange(value.value, unit.value, from.value, to.value)) }

/**
 * The digits-only text is stored first so the field shows what was kept. Blank text emits an empty
 * string, which clears the filter. Text that fails isValidDate emits nothing, so the last emitted
 * value stays while the user types.
 */
internal fun updateValue(emit: (String) -> Unit, day: MutableState<String>, input: String) { day.value = digitsOnlyTake8(input); if (day.value.isBlank()) emit("") else if (isValidDate(day.value)) emit(formatDate(day.value)) }

// Clears the filter unless both ends are given; otherwise emits the range with the earlier date first.
internal fun emitRange(emit: (String) -> Unit, from: MutableState<String>, to: MutableState<String>, fromInput: String, toInput: String) { from.value = digitsOnlyTake8(fromInput); to.value = digitsOnlyTake8(toInput); val hasFrom = from.value.isNotBlank(); val hasTo = to.value.isNotBlank(); if (!hasFrom || !hasTo) { emit(""); return }; if (!isValidDate(from.value) || !isValidDate(to.value)) return; val fromDate = parseDate(from.value) ?: return; val toDate = parseDate(to.value) ?: return; val (start, end) = if (toDate < fromDate) to.value to from.value else from.value to to.value; emit("${formatDate(start)}..${formatDate(end)}") }

/*
 * Renders a date-filter editor sheet that keeps a local draft of operator and value, separate from
 * the applied `operator` and `value` it receives. Quick-pick presets, the operator segment, typed
 * date fields, relative amount and unit fields and a calendar dialog all write into that draft.
 * Each edit is encoded and reported upward only when the result differs from the applied filter.
 * The "touched" flags decide when incomplete typed dates are shown as errors. Apply either marks
 * fields touched so their errors appear, or closes the sheet, clearing the applied filter first if
 * it is invalid and was not already removed.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.domain.filtering.RelativeDateUnit
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.AccentTheme.AccentPrimary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.ContrastTheme.ContrastPrimary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.ContrastTheme.ContrastSecondary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkPrimary
import kotlin.math.min
import kotlinx.datetime.LocalDate

// Date filter editor: quick-pick presets plus typed input for single-date,
// between-date and relative ranges.

private val numberKeyboardOptions = KeyboardOptions(
    keyboardType = KeyboardType.Number,
    imeAction = ImeAction.Done,
)

/**
 * `operator`, `value` and `extra` describe the filter currently applied, while the `remember`ed
 * locals hold the draft being edited. The draft state is keyed on `column.id`, so it resets when
 * the sheet switches columns but not when the applied value changes for the same column.
 */
@Composable
fun CompactDateFilterEditorSheet(
    column: FilterColumn,
    operators: List<FilterOperator>,
    operator: FilterOperator,
    value: String,
    extra: String?,
    today: LocalDate,
    onOperatorChange: (FilterOperator) -> Unit,
    onValueChange: (FilterOperator, String) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // Recomputed only when the `operators` list changes. The first group feeds the segmented
    // control and the second feeds the "more comparisons" list; both route selection through
    // `selectOperator`.
    val (quickPickOperators, inputOperators) = remember(operators) {
        splitOperators(operators, getMainOperators())
    }
    // If the applied operator is not among those offered, the draft starts on the first quick-pick
    // operator. It falls back to the applied operator only when there are no quick-pick operators.
    var localOperator by remember(column.id) {
        mutableStateOf(if (operator in operators) operator else quickPickOperators.firstOrNull() ?: operator)
    }
    // Seeded once per column from the applied filter. Later changes to `value` for the same column
    // do not rewrite the draft.
    var localValue by remember(column.id) {
        mutableStateOf(draftFromValue(operator, value))
    }
    // While a flag is false, an incomplete typed date is not flagged, and only text that cannot be
    // a date at all is marked. Apply sets the flags; editing the matching field or picking a date
    // clears them.
    var fromTouched by remember(column.id) { mutableStateOf(false) }
    var toTouched by remember(column.id) { mutableStateOf(false) }
    // Selects which draft slot the calendar dialog writes into. Null means the dialog is not
    // shown.
    var pickingSlot by remember(column.id) { mutableStateOf<DateSlot?>(null) }
    // Records that Remove already called `onClear`, so a later dismiss does not clear the filter a
    // second time.
    var cleared by remember(column.id) { mutableStateOf(false) }

    // Reports the draft upward once it encodes to a filter value that differs from the applied one.
    fun commit(next: FilterOperator, draft: CompactDateDrafts) {
        // A null encoding means the draft is not yet a usable filter value. Nothing is reported
        // and the applied filter is left unchanged.
        val encoded = draftToValue(next, draft) ?: return
        // Operators without a value only report an operator change; the encoded text is ignored
        // for them.
        if (next.takesNoValue) {
            if (next != operator) onOperatorChange(next)
        } else if (next != operator || encoded != value) {
            onValueChange(next, encoded)
        }
    }

    // Every field edit goes through here, so the draft and the reported filter stay in step.
    fun updateValue(next: CompactDateDrafts) {
        localValue = next
        commit(localOperator, next)
    }

    fun selectOperator(next: FilterOperator) {
        // Reselecting the current operator keeps the draft and the touched flags exactly as they
        // are.
        if (next == localOperator) return
        // The draft is carried over to the new operator, and the touched flags reset so the new
        // fields do not open already showing errors.
        val carried = swapOperatorDraft(localOperator, next, localValue)
        localOperator = next
        localValue = carried
        fromTouched = false
        toTouched = false
        commit(next, carried)
    }

    // Describes the applied filter, not the draft. An operator that needs a value counts as valid
    // only when `describeFilter` returns non-null for it.
    val activeIsValid = operator.takesNoValue || describeFilter(operator, value) != null
    val encoded = draftToValue(localOperator, localValue)
    // True only when the draft encodes to exactly the applied filter. Preset chips and the status
    // line use this to avoid showing an applied state that the draft no longer matches.
    val isApplied = localOperator == operator && (localOperator.takesNoValue || encoded == value)
    // Closing with an invalid applied filter clears it first, unless Remove has already done so.
    val tryDismiss = {
        if (!activeIsValid && !cleared) onClear()
        onDismiss()
    }
    // Presets are offered only when both `Within` and `Between` are available. The list is rebuilt
    // only when `today` changes.
    val presets = if (
        FilterOperator.Within in operators && FilterOperator.Between in operators
    ) {
        remember(today) {
            datePresets(today)
        }
    } else emptyList()

    // The generic sheet's own operator controls are given an empty list and disabled; this editor
    // draws its own segment and comparison list inside the content.
    CompactFilterEditorSheet(
        title = column.label,
        columnId = column.id,
        operators = emptyList(),
        selectedOperator = localOperator,
        operatorLabel = ::operatorLabel,
        onOperatorChange = { _ -> },
        enabled = false,
        summary = "",
        onSummaryChange = { _ -> },
        badgeLabel = null,
        enableSubmit = activeIsValid || encoded != null,
        onRemove = {
            cleared = true
            onClear()
        },
        onApply = {
            // Invalid typed dates surface their errors instead of closing the sheet.
            if (encoded == null && localOperator != FilterOperator.Within) {
                // `Within` is excluded above, so Apply closes the sheet even when the relative
                // draft does not encode. `Between` reveals errors on both fields, while the
                // single-date operators use only the start slot, so only `fromTouched` is set.
                if (localOperator == FilterOperator.Between) {
                    fromTouched = true
                    toTouched = true
                } else {
                    fromTouched = true
                }
            } else {
                // Reached when the draft encodes, or the operator is `Within`.
                tryDismiss()
            }
        },
        onClose = tryDismiss,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing.space16),
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
        ) {
            // The section labels appear only together with the presets, so a column without
            // presets shows just the custom controls.
            if (presets.isNotEmpty()) {
                CompactFilterSectionLabel("QUICK PICKS")
                FlowRow(
                    modifier = Modifier.padding(top = 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                ) {
                    // A chip is selected only when the draft matches the applied filter and that
                    // filter equals the preset. Clicking writes the draft directly instead of
                    // going through `commit`, and reports upward only when the preset differs from
                    // the applied filter.
                    presets.forEach { preset ->
                        CompactSelectableChip(
                            label = preset.label,
                            selected = isApplied && operator == preset.operator && value == preset.value,
                            onClick = {
                                localOperator = preset.operator
                                localValue = draftFromValue(preset.operator, preset.value, localValue)
                                fromTouched = false
                                toTouched = false
                                if (preset.operator != operator || preset.value != value) {
                                    onValueChange(preset.operator, preset.value)
                                }
                            },
                            testTag = CompactDateFilterKeys.presetKey(preset.label),
                        )
                    }
                }
                CompactReservedResultLine()
                CompactFilterSectionLabel("OR SET YOUR OWN")
            }

            // With fewer than two quick-pick operators there is nothing to choose between, so the
            // segment is hidden. It shows no selection while the draft uses an input operator.
            if (quickPickOperators.size >= 2) {
                CompactOperatorSegment(
                    items = quickPickOperators,
                    selected = localOperator.takeIf { it in quickPickOperators },
                    onSelect = ::selectOperator,
                    label = ::operatorLabel,
                    testTag = CompactFilterTags::operator,
                )
            }

            when {
                // Operators that take no value show no input fields.
                localOperator.takesNoValue -> Unit

                // The amount keeps only digits, capped at three characters; for example "1a2345"
                // becomes "123". The unit change commits immediately.
                localOperator == FilterOperator.Within -> {
                    RelativeDateFields(
                        amount = localValue.amount,
                        unit = localValue.unit,
                        onAmountChange = { raw ->
                            updateValue(localValue.copy(amount = raw.filter(Character::isDigit).take(3)))
                        },
                        onUnitChange = {
                            updateValue(localValue.copy(unit = it))
                        },
                    )
                }

                localOperator == FilterOperator.Between -> {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(spacing.space4),
                    ) {
                        // These use the same rule each `DateField` applies to itself. One shared
                        // message appears under the row when either field is invalid.
                        val fromErrors = isInvalidDate(localValue.start, fromTouched)
                        val toErrors = isInvalidDate(localValue.end, toTouched)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(spacing.space12),
                        ) {
                            // Editing clears this field's touched flag, so a half-typed date stops
                            // showing its error until Apply is pressed again. Only digits are
                            // stored, and `DateSlashTransformation` draws the slashes. Neither
                            // range field auto-focuses.
                            DateField(
                                label = "From",
                                accessibilityLabel = "${column.label} from",
                                value = localValue.start,
                                touched = fromTouched,
                                onValueChange = {
                                    fromTouched = false
                                    updateValue(localValue.copy(start = extractDigits(it)))
                                },
                                openDescription = "Pick from date",
                                onRequestOpen = { pickingSlot = DateSlot.Start },
                                testTag = "compact-date-filter-from",
                                openTestTag = "compact-date-filter-pick-from",
                                modifier = Modifier.weight(1f),
                                autoFocus = false,
                            )
                            // This mirrors the From field but writes the `end` slot and the
                            // `toTouched` flag.
                            DateField(
                                label = "To",
                                accessibilityLabel = "${column.label} to",
                                value = localValue.end,
                                touched = toTouched,
                                onValueChange = {
                                    toTouched = false
                                    updateValue(localValue.copy(end = extractDigits(it)))
                                },
                                openDescription = "Pick to date",
                                onRequestOpen = { pickingSlot = DateSlot.End },
                                testTag = "compact-date-filter-to",
                                openTestTag = "compact-date-filter-pick-to",
                                modifier = Modifier.weight(1f),
                                autoFocus = false,
                            )
                        }
                        if (fromErrors || toErrors) {
                            CompactFilterFieldError(
                                text = "Use a real date, DD/MM/YYYY",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("compact-date-filter-error"),
                            )
                        }
                    }
                }

                else -> {
                    // Single-date operators store their date in the `start` slot and share
                    // `fromTouched` with the range's From field. The field keeps the default
                    // auto-focus.
                    DateField(
                        label = "Date",
                        accessibilityLabel = "${column.label} date",
                        value = localValue.start,
                        touched = fromTouched,
                        onValueChange = {
                            fromTouched = false
                            updateValue(localValue.copy(start = extractDigits(it)))
                        },
                        openDescription = "Pick date",
                        onRequestOpen = { pickingSlot = DateSlot.Start },
                        testTag = "compact-date-filter-date",
                        openTestTag = "compact-date-filter-pick-date",
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            // The status line reflects the applied filter, passing `isApplied` so it can tell when
            // the draft differs. When `buildChip` returns null, a reserved line is shown instead.
            val result = buildChip(column.id, operator, value, isApplied, extra)
            if (result != null) {
                DateStatusLine(result)
            } else {
                CompactReservedResultLine()
            }
            // Input operators share the same `selectOperator` path as the segment, so switching
            // between the two groups carries the draft over in the same way.
            CompactMoreComparisons(
                items = inputOperators,
                selected = localOperator.takeIf { it in inputOperators },
                onSelect = ::selectOperator,
                label = ::operatorLabel,
                tag = CompactFilterTags::operator,
            )
        }
    }
    // Copying into a local `val` allows the null check to smart-cast and fixes the slot that the
    // dialog callbacks write to.
    val currentSlot = pickingSlot
    if (currentSlot != null) {
        // The calendar opens on the slot's date if it parses as valid, otherwise on `today`.
        val parsed = parseDateCode(if (currentSlot == DateSlot.Start) localValue.start else localValue.end)
        CompactDatePickerDialog(
            date = (parsed as? CompactDateState.Valid)?.date ?: today,
            pendingDate = { picked ->
                val text = formatCompactDate(picked)
                if (currentSlot == DateSlot.Start) {
                    fromTouched = false
                    updateValue(localValue.copy(start = text))
                } else {
                    toTouched = false
                    updateValue(localValue.copy(end = text))
                }
            },
            onCancel = { pickingSlot = null },
        )
    }
}

/**
 * Wraps `CompactFilterField` with a digits-only keyboard, slash formatting, a calendar action
 * button and the shared invalid-date message.
 */
@Composable
private fun DateField(
    label: String,
    accessibilityLabel: String,
    value: String,
    touched: Boolean,
    onValueChange: (String) -> Unit,
    openDescription: String,
    onRequestOpen: () -> Unit,
    testTag: String,
    openTestTag: String,
    modifier: Modifier,
    autoFocus: Boolean = true,
) {
    val focus = remember { FocusRequester() }
    // `LaunchedEffect(Unit)` requests focus once when the field enters composition, not on each
    // recomposition.
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
    CompactFilterField(
        label = label,
        text = value,
        onValueChange = onValueChange,
        placeholder = "DD/MM/YYYY",
        modifier = modifier,
        statusText = accessibilityLabel,
        error = if (isInvalidDate(value, touched)) "Use a real date, DD/MM/YYYY" else null,
        action = CompactFilterFieldAction(
            icon = AppIcons.calendar(),
            contentDescription = openDescription,
            onClick = onRequestOpen,
            testTag = openTestTag,
        ),
        keyboardOptions = numberKeyboardOptions,
        visualTransformation = DateSlashTransformation,
        testTag = testTag,
        focusRequester = focus,
    )
}

/** Text that fails to parse is always flagged; once touched, so is text that isn't a complete date. */
private fun isInvalidDate(text: String, touched: Boolean): Boolean {
    // Because `&&` binds tighter than `||`, `Impossible` is always flagged. Any other state except
    // `Valid` is flagged only while `touched` is true.
    val parsed = parseDateCode(text)
    return parsed == CompactDateState.Impossible || touched && parsed !is CompactDateState.Valid
}

/**
 * Shows an editable amount beside a read-only unit field. Tapping the unit field or its caret
 * opens a popup listing every `RelativeDateUnit`.
 */
@Composable
private fun RelativeDateFields(
    amount: String,
    unit: RelativeDateUnit,
    onAmountChange: (String) -> Unit,
    onUnitChange: (RelativeDateUnit) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // The popup's open state is local, so it starts closed each time this composable enters
    // composition.
    var unitOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.Top,
    ) {
        CompactFilterField(
            label = "Amount",
            text = amount,
            onValueChange = onAmountChange,
            placeholder = "30",
            modifier = Modifier.weight(1f),
            keyboardOptions = numberKeyboardOptions,
            testTag = "compact-date-filter-amount",
        )
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            CompactFilterField(
                label = "Unit",
                text = unitPluralName(unit),
                onValueChange = { _ -> },
                placeholder = "",
                action = CompactFilterFieldAction(
                    icon = AppIcons.caretDown(),
                    contentDescription = "Choose unit",
                    onClick = { unitOpen = true },
                ),
                onClick = { unitOpen = true },
                testTag = "compact-date-filter-unit",
            )
            if (unitOpen) {
                val density = LocalDensity.current
                // The popup is placed below the field using a fixed 76dp height plus the 16
                // spacing gap, both converted to pixels. The position provider is rebuilt only
                // when those pixel values change.
                val fieldHeightPx = density.run { 76.dp.roundToPx() }
                val gapPx = density.run { spacing.space16.roundToPx() }
                val popupOffset = remember(fieldHeightPx, gapPx) {
                    ContextBarPopupPosition(fieldHeightPx, gapPx)
                }
                Popup(
                    popupPositionProvider = popupOffset,
                    onDismissRequest = { unitOpen = false },
                    properties = PopupProperties(focusable = true),
                ) {
                    TanglePopoverSurface() {
                        TanglePopoverSection(title = null) {
                            // The current unit shows a check and is disabled, so it cannot be
                            // chosen again. Choosing another unit closes the popup before
                            // reporting the change.
                            RelativeDateUnit.entries.forEach { option ->
                                TanglePopoverMenuItem(
                                    label = unitPluralName(option),
                                    onClick = {
                                        unitOpen = false
                                        onUnitChange(option)
                                    },
                                    icon = if (option == unit) AppIcons.check() else null,
                                    enabled = option != unit,
                                    testTag = CompactDateFilterKeys.relativeUnit(option),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * `Result` prints its text as is. `StillShowing` prints "Still showing", then the description
 * emphasised in a brighter medium-weight span, then " · count" when a count label exists.
 */
@Composable
private fun DateStatusLine(result: ChipResult) {
    // The whole line uses `tone4`, except the emphasised description, which uses `tone1`.
    val text = buildAnnotatedString {
        when (result) {
            is ChipResult.Result -> append(result.text)
            is ChipResult.StillShowing -> {
                append("Still showing ")
                withStyle(SpanStyle(color = DarkPrimary.tone1, fontWeight = FontWeight.Medium)) {
                    append(result.description)
                }
                result.countLabel?.let { append(" · $it") }
            }
        }
    }
    TangleText(
        text = text,
        modifier = Modifier.testTag("compact-date-filter-status"),
        style = TangleDesignSystem.typography.statusStyle,
        color = DarkPrimary.tone4,
    )
}

/**
 * Converts between `LocalDate` and the picker's epoch milliseconds at UTC midnight: day 1
 * (1970-01-02) becomes 86,400,000.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompactDatePickerDialog(
    date: LocalDate,
    pendingDate: (LocalDate) -> Unit,
    onCancel: () -> Unit,
) {
    // This initial selection is read only when the state is first remembered; a new `date` later
    // does not move the picker.
    val state = rememberDatePickerState(initialSelectedDateMillis = date.toEpochDays() * 86_400_000L)
    val primary = ContrastSecondary.tone8
    val onPrimary = DarkPrimary.tone1
    val surface = ContrastPrimary.tone5
    val surfaceContainerHigh = ContrastPrimary.tone5
    // The color scheme applies only inside the dialog, so its dark styling does not affect the
    // rest of the sheet.
    val dialogColors = darkColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        surface = surface,
        onSurface = DarkPrimary.tone1,
        onSurfaceVariant = DarkPrimary.tone4,
        outline = AccentPrimary.tone3,
        outlineVariant = AccentPrimary.tone3,
        surfaceContainerHigh = surfaceContainerHigh,
    )
    MaterialTheme(colorScheme = dialogColors) {
        // Dismissing or pressing Cancel closes the dialog without writing anything to the draft.
        DatePickerDialog(
            onDismissRequest = onCancel,
            confirmButton = {
                TangleButton(
                    text = "Done",
                    onClick = {
                        state.selectedDateMillis?.let { millis ->
                            pendingDate(LocalDate.fromEpochDays(millis.floorDiv(86_400_000L)))
                        }
                        onCancel()
                    },
                    modifier = Modifier.padding(end = TangleDesignSystem.spacing.space8),
                    size = TangleButtonSize.Medium,
                    appearance = TangleButtonAppearance.Ghost,
                    tone = TangleButtonTone.Brand,
                    leadingIcon = null,
                    trailingIcon = null,
                )
            },
            dismissButton = {
                TangleButton(
                    text = "Cancel",
                    onClick = onCancel,
                    size = TangleButtonSize.Medium,
                    appearance = TangleButtonAppearance.Ghost,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = null,
                    trailingIcon = null,
                )
            },
        ) {
            // All selection happens in this embedded `DatePicker`, whose state the Done button
            // reads.
            DatePicker(state = state)
        }
    }
}

/** Keeps a popup inside [available] space, at least [margin] away from its edges. */
fun clampPopupOffset(preferred: Int, size: Int, available: Int, margin: Int): Int =
    min(preferred, available - margin - size).coerceAtLeast(margin)

/** The date field a picked date goes to. */
private enum class DateSlot { Start, End }

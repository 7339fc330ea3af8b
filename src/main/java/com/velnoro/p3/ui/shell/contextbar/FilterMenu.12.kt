package com.velnoro.p3.ui.shell.contextbar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.velnoro.p3.ui.components.filters.DurationFilterOptions
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.designsystem.components.TanglePopoverCheckboxItem

// Filter menus in the context bar: checkbox lists, number and duration inputs,
// and the callbacks that update their text state and report the filter value.
object FilterMenu {
    @Composable
    private fun ColumnScope.renderCheckboxOptions(
        column: FilterColumn,
        values: List<Any?>,
        selected: Set<Any?>,
        options: List<DurationFilterOptions.FilterOption>,
        onToggle: (Any?, DurationFilterOptions.FilterOption) -> Unit,
    ) {
        // Each option's checked state is looked up by its id, not its label, so two options with
        // the same label still toggle on their own.
        options.forEach { opt ->
            val isSelected = selected.contains(opt.id)
            // The toggle lambda captures isSelected as it was when this item was composed. A tap
            // is decided against that snapshot, not against a later read of the selection.
            TanglePopoverCheckboxItem(
                label = opt.label,
                checked = isSelected,
                onToggle = { toggleSelection(isSelected, values, opt, options, onToggle) },
                testId = "ui-shell:filter-option:${column.id.name}:${opt.id}",
            )
        }
    }

    /**
     * Unlike the other number handlers, this one stores no text itself. The sanitized string goes
     * straight to onChange, and the caller owns the state.
     */
    private fun onNumberTextChange(onChange: (String) -> Unit, allowDecimal: Boolean, text: String) {
        onChange(sanitizeNumber(text, allowDecimal))
    }

    @Composable
    private fun renderCompactNumberFrom(
        column: FilterColumn,
        minText: MutableState<String>,
        allowDecimal: Boolean,
        onChange: (String) -> Unit,
        maxText: MutableState<String>,
        keyboardOptions: KeyboardOptions,
        focusRequester: FocusRequester,
        modifier: Modifier,
    ) {
        // The From and To fields share minText and maxText. Each edit rebuilds the range from
        // both, so changing one bound always re-reports the other bound's current value.
        CompactFilterControls.compactFilterField(
            label = "From",
            value = minText.value,
            onValueChange = { text ->
                minText.value = sanitizeNumber(text, allowDecimal)
                onChange(joinRange(minText.value, maxText.value))
            },
            placeholder = column.rangeBoundLabel(true),
            modifier = modifier,
            contentDescription = "${column.label} minimum",
            keyboardOptions = keyboardOptions,
            focusRequester = focusRequester,
            testTag = "compact-filter-number-from",
        )
    }

    @Composable
    private fun renderCompactNumberTo(
        column: FilterColumn,
        maxText: MutableState<String>,
        allowDecimal: Boolean,
        onChange: (String) -> Unit,
        minText: MutableState<String>,
        keyboardOptions: KeyboardOptions,
        modifier: Modifier,
    ) {
        // This mirrors the From field, but no focusRequester is passed, so requesting focus on the
        // pair lands on From.
        CompactFilterControls.compactFilterField(
            label = "To",
            value = maxText.value,
            onValueChange = { text ->
                maxText.value = sanitizeNumber(text, allowDecimal)
                onChange(joinRange(minText.value, maxText.value))
            },
            placeholder = column.rangeBoundLabel(false),
            modifier = modifier,
            contentDescription = "${column.label} maximum",
            keyboardOptions = keyboardOptions,
            testTag = "compact-filter-number-to",
        )
    }

    @Composable
    private fun renderCompactMinutes(
        minutes: MutableState<String>,
        onChange: (String) -> Unit,
        seconds: MutableState<String>,
        keyboardOptions: KeyboardOptions,
        focusRequester: FocusRequester,
        modifier: Modifier,
    ) {
        // Minutes and seconds are edited apart but always reported together. Every edit passes
        // both current strings to hoursAndMinutesToMinutes.
        CompactFilterControls.compactFilterField(
            label = "Min",
            value = minutes.value,
            onValueChange = { text ->
                minutes.value = digitsOnlyTake3(text)
                onChange(hoursAndMinutesToMinutes(minutes.value, seconds.value))
            },
            placeholder = "2",
            modifier = modifier,
            contentDescription = "Minutes",
            keyboardOptions = keyboardOptions,
            focusRequester = focusRequester,
            testTag = "compact-filter-duration-minutes",
        )
    }

    @Composable
    private fun renderCompactSeconds(
        seconds: MutableState<String>,
        onChange: (String) -> Unit,
        minutes: MutableState<String>,
        keyboardOptions: KeyboardOptions,
        modifier: Modifier,
    ) {
        CompactFilterControls.compactFilterField(
            label = "Sec",
            value = seconds.value,
            onValueChange = { text ->
                seconds.value = digitsOnlyTake3(text)
                onChange(hoursAndMinutesToMinutes(minutes.value, seconds.value))
            },
            placeholder = "30",
            modifier = modifier,
            contentDescription = "Seconds",
            keyboardOptions = keyboardOptions,
            testTag = "compact-filter-duration-seconds",
        )
    }

    @Composable
    private fun renderMinutesInput(
        boundLabel: String,
        isFrom: Boolean,
        focusRequester: FocusRequester,
        fromMinutes: MutableState<String>,
        toMinutes: MutableState<String>,
        onChange: (String) -> Unit,
        fromSeconds: MutableState<String>,
        toSeconds: MutableState<String>,
        keyboardOptions: KeyboardOptions,
        modifier: Modifier,
    ) {
        // One composable serves both bounds, and isFrom picks which pair of states it reads and
        // writes. The other bound's states are still passed in so the whole range can be emitted.
        CompactFilterControls.compactFilterField(
            label = "$boundLabel min",
            value = if (isFrom) fromMinutes.value else toMinutes.value,
            onValueChange = { text ->
                // Only the bound being edited is updated
                if (isFrom) {
                    fromMinutes.value = digitsOnlyTake3(text)
                } else {
                    toMinutes.value = digitsOnlyTake3(text)
                }
                emitCompactDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
            },
            placeholder = if (isFrom) "2" else "6",
            modifier = modifier,
            contentDescription = "$boundLabel minutes",
            keyboardOptions = keyboardOptions,
            focusRequester = if (isFrom) focusRequester else null,
            testTag = CompactFilterKeys.minutesKey(isFrom),
        )
    }

    @Composable
    private fun renderSecondsInput(
        boundLabel: String,
        isFrom: Boolean,
        fromSeconds: MutableState<String>,
        toSeconds: MutableState<String>,
        onChange: (String) -> Unit,
        fromMinutes: MutableState<String>,
        toMinutes: MutableState<String>,
        keyboardOptions: KeyboardOptions,
        modifier: Modifier,
    ) {
        // This is the seconds side of the same pattern. isFrom selects the state, and all four
        // states feed the emitted range.
        CompactFilterControls.compactFilterField(
            label = "$boundLabel sec",
            value = if (isFrom) fromSeconds.value else toSeconds.value,
            onValueChange = { text ->
                // Only the bound being edited is updated
                if (isFrom) {
                    fromSeconds.value = digitsOnlyTake3(text)
                } else {
                    toSeconds.value = digitsOnlyTake3(text)
                }
                emitCompactDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
            },
            placeholder = if (isFrom) "30" else "15",
            modifier = modifier,
            contentDescription = "$boundLabel seconds",
            keyboardOptions = keyboardOptions,
            testTag = CompactFilterKeys.secondsKey(isFrom),
        )
    }

    /**
     * Like the composable handlers, this stores the filtered text first and then reports the value
     * built from both fields.
     */
    private fun onMinutesTextChange(onChange: (String) -> Unit, minutes: MutableState<String>, seconds: MutableState<String>, text: String) {
        minutes.value = digitsOnlyTake3(text)
        onChange(hoursAndMinutesToMinutes(minutes.value, seconds.value))
    }

    /**
     * Clearing sets the field to an empty string rather than removing the value. The other field's
     * text still goes into the reported value.
     */
    private fun onMinutesCleared(onChange: (String) -> Unit, minutes: MutableState<String>, seconds: MutableState<String>) {
        minutes.value = ""
        onChange(hoursAndMinutesToMinutes(minutes.value, seconds.value))
    }

    private fun onSecondsTextChange(onChange: (String) -> Unit, seconds: MutableState<String>, minutes: MutableState<String>, text: String) {
        seconds.value = digitsOnlyTake3(text)
        onChange(hoursAndMinutesToMinutes(minutes.value, seconds.value))
    }

    private fun onSecondsCleared(onChange: (String) -> Unit, seconds: MutableState<String>, minutes: MutableState<String>) {
        seconds.value = ""
        onChange(hoursAndMinutesToMinutes(minutes.value, seconds.value))
    }

    /**
     * The From and To handlers all call emitDurationRange with the same four states in the same
     * order. Only the state that gets written differs between them.
     */
    private fun onFromMinutesChange(
        fromMinutes: MutableState<String>, onChange: (String) -> Unit,
        fromSeconds: MutableState<String>, toMinutes: MutableState<String>, toSeconds: MutableState<String>,
        text: String,
    ) {
        fromMinutes.value = digitsOnlyTake3(text)
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    private fun onFromMinutesCleared(
        fromMinutes: MutableState<String>, onChange: (String) -> Unit,
        fromSeconds: MutableState<String>, toMinutes: MutableState<String>, toSeconds: MutableState<String>,
    ) {
        // A cleared bound becomes an empty string. The range is then re-emitted, so the reported
        // range drops that bound while the other three fields keep their text.
        fromMinutes.value = ""
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    private fun onFromSecondsChange(
        fromSeconds: MutableState<String>, onChange: (String) -> Unit,
        fromMinutes: MutableState<String>, toMinutes: MutableState<String>, toSeconds: MutableState<String>,
        text: String,
    ) {
        fromSeconds.value = digitsOnlyTake3(text)
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    private fun onFromSecondsCleared(
        fromSeconds: MutableState<String>, onChange: (String) -> Unit,
        fromMinutes: MutableState<String>, toMinutes: MutableState<String>, toSeconds: MutableState<String>,
    ) {
        fromSeconds.value = ""
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    private fun onToMinutesChange(
        toMinutes: MutableState<String>, onChange: (String) -> Unit,
        fromMinutes: MutableState<String>, fromSeconds: MutableState<String>, toSeconds: MutableState<String>,
        text: String,
    ) {
        toMinutes.value = digitsOnlyTake3(text)
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    private fun onToMinutesCleared(
        toMinutes: MutableState<String>, onChange: (String) -> Unit,
        fromMinutes: MutableState<String>, fromSeconds: MutableState<String>, toSeconds: MutableState<String>,
    ) {
        toMinutes.value = ""
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    private fun onToSecondsChange(
        toSeconds: MutableState<String>, onChange: (String) -> Unit,
        fromMinutes: MutableState<String>, fromSeconds: MutableState<String>, toMinutes: MutableState<String>,
        text: String,
    ) {
        toSeconds.value = digitsOnlyTake3(text)
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    private fun onToSecondsCleared(
        toSeconds: MutableState<String>, onChange: (String) -> Unit,
        fromMinutes: MutableState<String>, fromSeconds: MutableState<String>, toMinutes: MutableState<String>,
    ) {
        toSeconds.value = ""
        emitDurationRange(onChange, fromMinutes, fromSeconds, toMinutes, toSeconds)
    }

    /**
     * Clearing goes through setFilterText with an empty string, so it follows the same path as a
     * normal edit.
     */
    private fun onFilterTextCleared(onChange: (String) -> Unit, text: MutableState<String>) {
        setFilterText(onChange, text, "")
    }

    /**
     * The new start text is passed in together with the current end value. updateRange gets both
     * states along with the two strings it should apply.
     */
    private fun onRangeStartChange(end: MutableState<String>, onChange: (String) -> Unit, start: MutableState<String>, text: String) {
        updateRange(onChange, start, end, text, end.value)
    }

    /**
     * Clearing the start keeps end.value as it is, so only the start bound is emptied.
     */
    private fun onRangeStartCleared(end: MutableState<String>, onChange: (String) -> Unit, start: MutableState<String>) {
        updateRange(onChange, start, end, "", end.value)
    }

    /**
     * This mirrors onRangeStartChange. The current start value is kept and the edited text becomes
     * the end.
     */
    private fun onRangeEndChange(start: MutableState<String>, onChange: (String) -> Unit, end: MutableState<String>, text: String) {
        updateRange(onChange, start, end, start.value, text)
    }
}

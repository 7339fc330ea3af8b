package com.velnoro.p3.ui.shell.contextbar

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.domain.filtering.RelativeDateUnit
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnId
import kotlinx.datetime.LocalDate

// Shared constants and helpers of the context bar's filter forms.
object ContextBarFilterForms {

    // --- Constants used by the form building blocks ---

    /** Decimal keyboard for numeric columns. */
    internal val decimalKeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)

    /** Input shapes whose value is typed into a field. */
    internal val selectableShapes = setOf(
        FilterInputShape.TextInput,
        FilterInputShape.NumericInput,
        FilterInputShape.NumericRange,
        FilterInputShape.TimeInput,
        FilterInputShape.TimeRange,
    )

    internal val minTouchTargetSize = 48.dp

    internal val allInputShapes = setOf(
        FilterInputShape.OperatorOnly,
        FilterInputShape.TextInput,
        FilterInputShape.MultiSelect,
        FilterInputShape.SingleSelect,
        FilterInputShape.CheckboxList,
        FilterInputShape.NumericInput,
        FilterInputShape.NumericRange,
        FilterInputShape.NumericTolerance,
        FilterInputShape.StarPicker,
        FilterInputShape.TimeInput,
        FilterInputShape.TimeRange,
        FilterInputShape.DateInput,
        FilterInputShape.DateRange,
        FilterInputShape.RelativeDate,
    )

    // --- Pure helpers ---

    /**
     * Sanitizes a numeric input: keeps digits, `-` and, when [allowDot], `.`; without [allowDot] the
     * text from the first `.` on is dropped. A repeated or misplaced `-` removes every `-`; otherwise
     * more than one `.` removes every `.`.
     */
    internal fun sanitizeNumber(text: String, allowDot: Boolean): String {
        // Without a dot, everything from the first "." on is dropped, so "12.5" becomes "12" and
        // not "125".
        val filtered = (if (allowDot) text else text.substringBefore(".")).filter { char ->
            char.isDigit() || (allowDot && char == '.') || char == '-'
        }
        // A minus sign is only valid at position 0 — strip any otherwise
        val dashCount = filtered.count { it == '-' }
        return when {
            // Two or more minus signs remove every "-", e.g. "--5" becomes "5" rather than keeping
            // one "-".
            dashCount > 1 -> filtered.filter { it != '-' }
            // A lone "-" after position 0, as in "5-3", is removed, giving "53".
            filtered.indexOf('-') > 0 -> filtered.filter { it != '-' }
            else -> {
                val dots = filtered.count { it == '.' }
                // The dot check only runs once the minus sign is valid; "1.2.3" becomes "123",
                // losing the decimal point entirely.
                if (dots > 1) filtered.replace(".", "") else filtered
            }
        }
    }

    /**
     * The placeholder text of [column]: a BPM example for the BPM column, otherwise the column's own
     * placeholder or a generic "Enter number".
     */
    internal fun placeholderText(column: FilterColumn): String = when (column.id) {
        FilterColumnId.Bpm -> "120 BPM"
        else -> column.placeholder ?: "Enter number"
    }

    /**
     * The label of a range bound for [column] — concrete BPM examples for the BPM column, otherwise
     * the plain "Min" and "Max".
     */
    internal fun rangeBoundLabel(column: FilterColumn, lower: Boolean): String = when (column.id) {
        FilterColumnId.Bpm -> if (lower) "120" else "140"
        else -> if (lower) "Min" else "Max"
    }

    /** Splits a `low..high` value into its two ends; a malformed value is treated as the low end. */
    internal fun splitRange(text: String): Pair<String, String> {
        val parts = text.split("..", limit = 2)
        // A value without "..", e.g. "120", becomes the low end with a blank high end.
        return if (parts.size == 2) parts[0] to parts[1] else text to ""
    }

    /** Joins two range ends into the canonical un-spaced `low..high` form, or "" when both ends are blank. */
    internal fun joinRange(low: String, high: String): String = if (low.isBlank() && high.isBlank()) "" else "$low..$high"

    /**
     * Splits a tolerance value into its center and its tolerance. A value containing "±" keeps the
     * part before it, with the default tolerance of 6; a value without ":" is all center, with the
     * default tolerance; a blank tolerance becomes the default too.
     */
    internal fun splitTolerance(text: String): Pair<String, String> = when {
        "±" in text -> text.substringBefore("±") to "6"
        ":" in text -> {
            // With limit = 2 only the first ":" splits, so "120:6:1" keeps "6:1" as the tolerance.
            val (center, tolerance) = text.split(":", limit = 2)
            center to tolerance.ifBlank { "6" }
        }
        else -> text to "6"
    }

    /** Joins a center and its tolerance into the canonical `center:tolerance` form, or "" when the center is blank. */
    internal fun joinWithColon(center: String, tolerance: String): String =
        if (center.isBlank()) "" else "$center:$tolerance"

    /** Keeps only digits, at most three of them. */
    internal fun digitsOnlyTake3(text: String): String = text.filter { it.isDigit() }.take(3)

    /** Converts a minutes value into its hours and remaining minutes; a blank or invalid value yields two blanks. */
    internal fun toHoursAndMinutes(text: String): Pair<String, String> {
        val totalMinutes = text.toIntOrNull() ?: return "" to ""
        // Negative minutes are clamped to 0, so "-30" shows as 0 hours and 0 minutes.
        val totalMinutesNonNegative = totalMinutes.coerceAtLeast(0)
        // For example, 135 minutes gives "2" hours and "15" minutes.
        return (totalMinutesNonNegative / 60).toString() to (totalMinutesNonNegative % 60).toString()
    }

    /** Splits a `low..high` minutes value into the hours and minutes of both ends; a missing end yields two blanks. */
    internal fun splitTimeRange(text: String): Pair<Pair<String, String>, Pair<String, String>> {
        val parts = text.split("..", limit = 2)
        // A value without ".." has no high end, so "90" yields ("1","30") for the low end and two
        // blanks for the high end.
        val (lowTime, highTime) = parts.getOrNull(0) to parts.getOrNull(1)
        return toHoursAndMinutes(lowTime ?: "") to toHoursAndMinutes(highTime ?: "")
    }

    /** Converts an hours-and-minutes value into a plain minutes value; both blank yields a blank value. */
    internal fun hoursAndMinutesToMinutes(hours: String, whole: String): String {
        if (hours.isBlank() && whole.isBlank()) return ""
        // Both parts blank yields a blank value; with only one part typed, the missing part counts
        // as 0, e.g. "2" and "" gives "120".
        return ((hours.toIntOrNull() ?: 0) * 60 + (whole.toIntOrNull() ?: 0)).toString()
    }

    /** Builds the canonical `low..high` range form in minutes from two hours-and-minutes parts; an unset side yields a blank value. */
    internal fun formatMinuteRange(hoursLow: String, minutesLow: String, hoursHigh: String, minutesHigh: String): String {
        val lowSide = hoursLow.isNotBlank() || minutesLow.isNotBlank()
        val highSide = hoursHigh.isNotBlank() || minutesHigh.isNotBlank()
        // A range with only one end set is dropped entirely rather than left open on one side.
        return if (!lowSide || !highSide) {
            ""
        } else {
            // Unparseable parts count as 0, so "abc" hours with "30" minutes gives 30.
            val low = (hoursLow.toIntOrNull() ?: 0) * 60 + (minutesLow.toIntOrNull() ?: 0)
            val high = (hoursHigh.toIntOrNull() ?: 0) * 60 + (minutesHigh.toIntOrNull() ?: 0)
            "${minOf(low, high)}..${maxOf(low, high)}"
        }
    }

    /** Keeps only digits, capped at eight: the day, month and four-digit year. */
    internal fun digitsOnlyTake8(text: String): String = text.filter { it.isDigit() }.take(8)

    /** Formats eight digits as `DD/MM/YYYY` (e.g. `13042026` -> `13/04/2026`); anything shorter passes through as digits. */
    internal fun formatDate(text: String): String {
        val digits = digitsOnlyTake8(text)
        // Partial input stays as bare digits, so the slashes only appear once all eight digits are
        // typed.
        return if (digits.length == 8) {
            "${digits.substring(0, 2)}/${digits.substring(2, 4)}/${digits.substring(4, 8)}"
        } else {
            digits
        }
    }

    /**
     * Whether [text] is a calendar-real date: exactly eight digits whose day and month can exist
     * ("30022026" is keystroke-complete yet impossible).
     */
    internal fun isValidDate(text: String): Boolean {
        val digits = digitsOnlyTake8(text)
        if (digits.length != 8) return false
        val day = digits.substring(0, 2).toIntOrNull() ?: return false
        val month = digits.substring(2, 4).toIntOrNull() ?: return false
        val year = digits.substring(4, 8).toIntOrNull() ?: return false
        // LocalDate throws on an impossible day or month, so runCatching turns "30022026" into
        // false rather than a crash.
        return runCatching { LocalDate(year, month, day) }.isSuccess
    }

    /** Decodes a complete `DDMMYYYY` value into a [LocalDate], or null when it is not a valid date. */
    internal fun parseDate(text: String): LocalDate? {
        val digits = digitsOnlyTake8(text)
        // isValidDate already checks the day, month and year parse, so the toInt() calls below
        // cannot throw.
        if (!isValidDate(digits)) return null
        val year = digits.substring(4, 8).toInt()
        val month = digits.substring(2, 4).toInt()
        val day = digits.substring(0, 2).toInt()
        return LocalDate(year, month, day)
    }

    /** The lower-case plural name of this unit: its name lower-cased, with an "s" added unless it already ends in one. */
    internal fun RelativeDateUnit.pluralUnitName(): String {
        val lower = name.lowercase()
        // Names already ending in "s" are not given a second "s".
        return if (lower.endsWith("s")) lower else "${lower}s"
    }
}

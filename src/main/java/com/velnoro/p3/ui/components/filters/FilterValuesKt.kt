/*
 * Turns the text a user types into a filter into a FilterValue for the column's type, and builds
 * the display strings for filter conditions, dates, numbers and quoted labels. parseValue picks a
 * branch by FilterColumnType. For number and date text it checks for separators in a fixed order,
 * and the first one found decides the form. Bad input returns null and does not throw. Dates go
 * through the private parseDate, which reads eight digits as DD/MM/YYYY; formatDate and
 * normalizeDate write that same shape, so their output can be parsed again.
 */
package com.velnoro.p3.ui.components.filters

import com.velnoro.p3.domain.filtering.RelativeDateUnit
import kotlinx.datetime.LocalDate
import kotlin.random.Random

/**
 * Returns null for blank text or any part that fails to parse. The surrounding catch also turns
 * unexpected exceptions into null.
 */
internal fun parseValue(text: String, type: FilterColumnType): FilterValue? {
    if (text.isBlank()) return null
    return try {
        when (type) {
            FilterColumnType.Text,
            FilterColumnType.Tag,
            FilterColumnType.Playlist,
            -> FilterValue.TextValue(text.trim())

            FilterColumnType.Number -> {
                when {
                    // The "±" check runs before ":" and "..", so "120±2" gives
                    // NumberAroundValue(120, 2). Text such as "1..2±3" takes this branch and
                    // fails, because "1..2" is not a float.
                    text.contains("±") -> {
                        val parts = text.split("±", limit = 2)
                        if (parts.size != 2) return null
                        val target = parts[0].trim().toFloatOrNull() ?: return null
                        val tolerance = parts[1].trim().toFloatOrNull() ?: return null
                        // A tolerance of zero is accepted, but a negative one is not.
                        if (tolerance < 0f) return null
                        FilterValue.NumberAroundValue(target, tolerance)
                    }
                    text.contains(":") -> {
                        val parts = text.split(":", limit = 2)
                        if (parts.size != 2) return null
                        val target = parts[0].trim().toFloatOrNull() ?: return null
                        val semitoneTolerance = parts[1].trim().toIntOrNull() ?: return null
                        // Only 6, 10 and 16 are accepted: "128:10" gives NumberToleranceValue(128,
                        // 10), while "128:8" gives null.
                        if (semitoneTolerance !in setOf(6, 10, 16)) return null
                        FilterValue.NumberToleranceValue(target, semitoneTolerance)
                    }
                    // "1..5" gives NumberRangeValue(1, 5). This branch does not check which bound
                    // is larger.
                    text.contains("..") -> {
                        val parts = text.split("..", limit = 2)
                        if (parts.size != 2) return null
                        val min = parts[0].trim().toFloatOrNull() ?: return null
                        val max = parts[1].trim().toFloatOrNull() ?: return null
                        FilterValue.NumberRangeValue(min, max)
                    }
                    else -> {
                        val value = text.trim().toFloatOrNull() ?: return null
                        FilterValue.NumberValue(value)
                    }
                }
            }

            FilterColumnType.Rating -> {
                val value = text.trim().toIntOrNull() ?: return null
                // Ratings outside 1..5, such as "0" or "6", give null.
                if (value in 1..5) FilterValue.IntegerValue(value) else null
            }

            FilterColumnType.Date -> {
                when {
                    // ".." is checked before ":", so "01/02/2024..31/12/2024" becomes a
                    // DateRangeValue and both ends must parse.
                    text.contains("..") -> {
                        val parts = text.split("..", limit = 2)
                        if (parts.size != 2) return null
                        val from = parseDate(parts[0]) ?: return null
                        val to = parseDate(parts[1]) ?: return null
                        FilterValue.DateRangeValue(from, to)
                    }
                    text.contains(":") -> {
                        val parts = text.split(":", limit = 2)
                        if (parts.size != 2) return null
                        val count = parts[0].trim().toIntOrNull() ?: return null
                        // The text after the colon must match a RelativeDateUnit constant name
                        // exactly, apart from surrounding spaces. Otherwise valueOf throws, and
                        // runCatching turns that into null.
                        val unit = runCatching { RelativeDateUnit.valueOf(parts[1].trim()) }.getOrNull() ?: return null
                        // Counts of zero or less are rejected, so "0:" followed by any unit gives
                        // null.
                        if (count <= 0) return null
                        FilterValue.RelativeDateValue(count, unit)
                    }
                    else -> parseDate(text)
                }
            }

            // These types keep the trimmed text as it is, with no check against allowed values.
            FilterColumnType.Enum,
            FilterColumnType.Source,
            FilterColumnType.Boolean,
            -> FilterValue.EnumValue(text.trim())
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Yes and No on the flag-like columns get wording specific to each column. Every other operator or
 * column falls back to defaultLabel.
 */
internal fun describeCondition(id: FilterColumnId, operator: FilterOperator): String {
    return when (id) {
        FilterColumnId.HasDuplicates -> when (operator) {
            FilterOperator.Yes  -> "Merged"
            FilterOperator.No   -> "Not merged"
            else                -> operator.defaultLabel()
        }
        FilterColumnId.HasLocalFile -> when (operator) {
            FilterOperator.Yes  -> "Has files"
            FilterOperator.No   -> "No files"
            else                -> operator.defaultLabel()
        }
        FilterColumnId.HasMissingFields -> when (operator) {
            FilterOperator.Yes  -> "Missing fields"
            FilterOperator.No   -> "No missing fields"
            else                -> operator.defaultLabel()
        }
        FilterColumnId.PendingState -> when (operator) {
            FilterOperator.Yes  -> "Has pending state"
            FilterOperator.No   -> "No pending state"
            else                -> operator.defaultLabel()
        }
        FilterColumnId.LinkedTags -> when (operator) {
            FilterOperator.Yes  -> "Has linked tags"
            FilterOperator.No   -> "No linked tags"
            else                -> operator.defaultLabel()
        }
        FilterColumnId.HasUnavailableTracks -> when (operator) {
            FilterOperator.Yes  -> "Unavailable tracks"
            FilterOperator.No   -> "Available tracks"
            else                -> operator.defaultLabel()
        }
        // This column accepts both Yes/No and the Show* operators, so Yes and ShowAll both read
        // "All".
        FilterColumnId.ShowHiddenTracks -> when (operator) {
            FilterOperator.Yes, FilterOperator.ShowAll         -> "All"
            FilterOperator.No, FilterOperator.ShowVisibleOnly  -> "Visible Only"
            FilterOperator.ShowHiddenOnly                      -> "Hidden Only"
            else                                               -> operator.defaultLabel()
        }
        else -> operator.defaultLabel()
    }
}

// Quotes the text but keeps a trailing " +N" count outside the quotes.
internal fun String.quoteWithSuffix(): String {
    // For "Rock +3" the index is 4 and the tail "3" is all digits, so the result is "\"Rock\" +3".
    // idx > 0 rejects text that starts with " +". An empty tail, as in "Rock +", also counts,
    // because all() on an empty string is true.
    val suffixIndex = lastIndexOf(" +").takeIf { idx ->
        idx > 0 && drop(idx + 2).all { it.isDigit() }
    }
    val base = suffixIndex?.let { take(it) } ?: this
    val suffix = suffixIndex?.let { drop(it) } ?: ""
    return "\"${base}\"$suffix"
}

/**
 * Date comparison operators get their own wording here; everything else uses defaultLabel.
 */
private fun operatorLabel(operator: FilterOperator): String = when (operator) {
    FilterOperator.On -> "On"
    FilterOperator.NotOn -> "Not on"
    FilterOperator.Before -> "Before"
    FilterOperator.OnOrBefore -> "On or Before"
    FilterOperator.After -> "After"
    FilterOperator.OnOrAfter -> "On or after"
    else -> operator.defaultLabel()
}

/**
 * Each part is zero-padded, so day 5, month 3, year 2024 gives "05/03/2024".
 */
internal fun FilterValue.DateValue.formatDate(): String =
    "${day.toString().padStart(2, '0')}/${month.toString().padStart(2, '0')}/${year.toString().padStart(4, '0')}"

/**
 * Only input with exactly eight digits is regrouped: "05-03-2024" becomes "05/03/2024". "5-3-2024"
 * has six digits and is returned trimmed but otherwise unchanged.
 */
internal fun normalizeDate(text: String): String {
    val digits = text.filter { it.isDigit() }
    return when (digits.length) {
        8 -> "${digits.substring(0, 2)}/${digits.substring(2, 4)}/${digits.substring(4, 8)}"
        else -> text.trim()
    }
}

internal fun formatPlusMinus(center: String, tolerance: String): String {
    // A blank center gives an empty string even when a tolerance is set. The output uses the "±"
    // form that parseValue reads.
    if (center.isBlank()) return ""
    return "${center.trim()}±${tolerance.trim()}"
}

/**
 * These ids get shorter singular labels; all others use the column's own label.
 */
internal fun FilterColumn.columnLabel(): String = when (id) {
    FilterColumnId.Tags -> "Tag"
    FilterColumnId.Playlists -> "Playlist"
    FilterColumnId.StarRating -> "Rating"
    FilterColumnId.AddedOn -> "Added"
    FilterColumnId.ReleaseDate -> "Released"
    else -> label
}

// Same as quoteWithSuffix, with typographic quotes.
internal fun String.curlyQuoteWithSuffix(): String {
    val suffixIndex = lastIndexOf(" +").takeIf { idx ->
        idx > 0 && drop(idx + 2).all { it.isDigit() }
    }
    val base = suffixIndex?.let { take(it) } ?: this
    val suffix = suffixIndex?.let { drop(it) } ?: ""
    return "\u201C$base\u201D$suffix"
}

/**
 * Whole values drop the fraction: 3.0f gives "3", while 3.5f gives "3.5".
 */
internal fun Float.floatText(): String = if (this % 1f == 0f) toInt().toString() else toString()

/**
 * "  4.0 " becomes "4". Text that is not a number comes back trimmed.
 */
internal fun String.normalizeNumberText(): String = trim().toFloatOrNull()?.floatText() ?: trim()

/**
 * The id is a random Long as text and may be negative. Nothing here checks it for uniqueness.
 */
internal fun generateRandomId(): String = Random.nextLong().toString()

// Parses a DD/MM/YYYY date from the digits in the input, ignoring separators.
private fun parseDate(input: String): FilterValue.DateValue? {
    // Separators are ignored, so the day and month each need two digits. "1/2/2024" has only six
    // digits and is rejected.
    val cleaned = input.filter { it.isDigit() }
    if (cleaned.length != 8) return null
    val day = cleaned.substring(0, 2).toIntOrNull() ?: return null
    val month = cleaned.substring(2, 4).toIntOrNull() ?: return null
    val year = cleaned.substring(4, 8).toIntOrNull() ?: return null
    // These checks only bound each field. Impossible dates such as 31/02/2024 pass them and are
    // caught by the LocalDate constructor below.
    if (day !in 1..31 || month !in 1..12 || year !in 1..9999) return null
    return try {
        // The LocalDate is built only so an invalid date throws. The result is not kept, and the
        // exception leads to a null return.
        LocalDate(year, month, day)
        FilterValue.DateValue(day, month, year)
    } catch (_: Exception) {
        null
    }
}

package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.domain.filtering.RelativeDateUnit
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterOperator
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

/** The four main operators, offered as the large cards. */
fun getMainOperators(): List<FilterOperator> = mainOperators

/**
 * Split the column's registered operators into up to four main cards, in
 * [order], and the remaining operators.
 */
fun splitOperators(
    operators: List<FilterOperator>,
    order: List<FilterOperator>,
): Pair<List<FilterOperator>, List<FilterOperator>> {
    // Main cards follow the order of [order], not of [operators]; an operator in [order] that the
    // column lacks is skipped, so fewer than four cards may result.
    val main = order.filter { it in operators }.take(4)
    // The rest keep the column's own order, and each operator lands in exactly one list.
    return main to operators.filter { it !in main }
}

/** Human label for an operator. */
fun operatorLabel(operator: FilterOperator): String = when (operator) {
    FilterOperator.Within -> "In the last"
    FilterOperator.Before -> "Before"
    FilterOperator.After -> "After"
    FilterOperator.Between -> "Between"
    FilterOperator.On -> "On"
    FilterOperator.NotOn -> "Not on"
    FilterOperator.OnOrBefore -> "On or before"
    FilterOperator.OnOrAfter -> "On or after"
    FilterOperator.IsNull -> "Is empty"
    FilterOperator.IsNotNull -> "Is not empty"
    else -> operator.label.replaceFirstChar { it.uppercase() }
}

/**
 * Extract the digits a date-code field retains from user keystrokes,
 * capped at eight.
 */
fun extractDigits(raw: String): String =
    raw.filter { it.isDigit() }.take(8)

/**
 * Parse a DDMMYYYY code into a date-code state. Non-digits are ignored;
 * length < 8 is incomplete; a full-length code must be a
 * real calendar date and year >= 1 or it is not possible.
 */
internal fun parseDateCode(raw: String): CompactDateState {
    val digits = extractDigits(raw)
    if (digits.isEmpty()) return CompactDateState.Empty
    if (digits.length < 8) return CompactDateState.Incomplete
    // Digits fixed as DDMMYYYY: "31122023" gives day 31, month 12, year 2023.
    val day = digits.substring(0, 2).toInt()
    val month = digits.substring(2, 4).toInt()
    val year = digits.substring(4, 8).toInt()
    // LocalDate throws on an out-of-range month or day such as 31/02, which becomes null here
    // instead of escaping.
    val date = runCatching { LocalDate(year, month, day) }.getOrNull()
    // Year 0000 passes the calendar check but is still rejected by the year < 1 test.
    if (date == null || year < 1) return CompactDateState.Impossible
    return CompactDateState.Valid(date)
}

/** DDMMYYYY code for a date. */
fun formatCompactDate(date: LocalDate): String =
    "${date.day.toString().padStart(2, '0')}" +
        "${date.month.number.toString().padStart(2, '0')}" +
        "${date.year.toString().padStart(4, '0')}"

/** Human slashed date, DD/MM/YYYY. */
fun formatSlashDate(date: LocalDate): String =
    "${date.day.toString().padStart(2, '0')}/" +
        "${date.month.number.toString().padStart(2, '0')}/" +
        date.year.toString().padStart(4, '0')

/** The date a date-code field's current text commits, or null. */
fun parseDateOrNull(raw: String): LocalDate? =
    (parseDateCode(raw) as? CompactDateState.Valid)?.date

/**
 * Slashed text of a range, with the endpoints ordered earliest →
 * latest.
 */
fun formatSlashRange(a: LocalDate, b: LocalDate): String {
    // Endpoints are swapped so the range reads earliest first whatever order the two dates are
    // entered in.
    val (lo, hi) = if (b < a) b to a else a to b
    return "${formatSlashDate(lo)}..${formatSlashDate(hi)}"
}

/** Parse a "N:UNIT" duration token, e.g. "3:Month" -> 3 Month. */
fun parseRelativeDuration(value: String): Pair<Int, RelativeDateUnit>? {
    // With limit 2, "3:Month:x" splits into "3" and "Month:x", and the unit lookup then fails.
    val parts = value.split(":", limit = 2)
    if (parts.size != 2) return null
    // Zero, negative or non-numeric amounts give null rather than a duration.
    val amount = parts[0].trim().toIntOrNull()?.takeIf { it > 0 } ?: return null
    // valueOf is case-sensitive and throws on an unknown name; runCatching turns that into null.
    val unit = runCatching { RelativeDateUnit.valueOf(parts[1].trim()) }.getOrNull() ?: return null
    return amount to unit
}

fun unitPluralName(unit: RelativeDateUnit): String = when (unit) {
    RelativeDateUnit.Day -> "days"
    RelativeDateUnit.Week -> "weeks"
    RelativeDateUnit.Month -> "months"
    RelativeDateUnit.Year -> "years"
}

/**
 * Indexed by month number minus one, so January maps to index 0.
 */
private val monthNames = listOf(
    "Jan", "Feb", "Mar", "Apr", "May", "Jun",
    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
)

/** "31 Dec 2023" — display form of a date. */
fun formatDisplayDate(date: LocalDate): String =
    "${date.day} ${monthNames[date.month.number - 1]} ${date.year}"

/**
 * "20 Oct – 15 Dec 2023" for a range within one year (year shown once);
 * "20 Oct 2023 – 15 Dec 2024" across years.
 */
fun formatDisplayRange(a: LocalDate, b: LocalDate): String {
    // The year is shown once only when both ends share it; the endpoints are printed in the order
    // given, without sorting.
    return if (a.year == b.year) {
        "${a.day} ${monthNames[a.month.number - 1]} – ${formatDisplayDate(b)}"
    } else {
        "${formatDisplayDate(a)} – ${formatDisplayDate(b)}"
    }
}

/** Filter description for one operator+value (no count / separator), or null if the value doesn't parse. */
fun describeFilter(operator: FilterOperator, value: String): String? = when (operator) {
    FilterOperator.Within -> parseRelativeDuration(value)?.let { (amount, unit) ->
        val name = unitPluralName(unit)
        // Amount 1 drops the plural "s": "1:Week" reads "in the last week", "3:Week" reads "in the
        // last 3 weeks".
        if (amount == 1) "in the last ${name.removeSuffix("s")}" else "in the last $amount $name"
    }
    FilterOperator.Before, FilterOperator.After, FilterOperator.On,
    FilterOperator.NotOn, FilterOperator.OnOrBefore, FilterOperator.OnOrAfter ->
        parseDateOrNull(value)?.let { operatorLabel(operator).lowercase() + " " + formatDisplayDate(it) }
    FilterOperator.Between -> {
        // A Between value is "start..end"; any half that is not a full, real date makes the whole
        // description null.
        val parts = value.split("..", limit = 2)
        if (parts.size != 2) null else {
            val a = parseDateOrNull(parts[0])
            if (a == null) null else {
                val b = parseDateOrNull(parts[1])
                if (b == null) null else formatDisplayRange(a, b)
            }
        }
    }
    else -> null
}

/** "added" / "released" for the column, or null for other columns. */
fun columnLabel(column: FilterColumnId): String? = when (column) {
    FilterColumnId.AddedOn -> "added"
    FilterColumnId.ReleaseDate -> "released"
    else -> null
}

/**
 * Build one chip's result. Unary operators show only `resultCount`.
 * `applyToList` false → the description with `resultCount` as its count label.
 * true → `resultCount` joined to the description through the column label,
 * or " · " when the column has none.
 */
fun buildChip(
    column: FilterColumnId,
    operator: FilterOperator,
    value: String,
    applyToList: Boolean,
    resultCount: String?,
): ChipResult? {
    // Unary operators take no value, so the chip shows only the count, or nothing if there is
    // none.
    if (operator.takesNoValue) {
        return resultCount?.let { ChipResult.Result(it) }
    }
    val description = describeFilter(operator, value) ?: return null
    if (!applyToList) return ChipResult.StillShowing(description, resultCount)
    // A list-applied chip needs a count; without one no chip is built.
    if (resultCount == null) return null
    val label = columnLabel(column)
    // "12 added in the last 3 months" for a labelled column, "12 · in the last 3 months"
    // otherwise.
    val text = if (label != null) "$resultCount $label $description" else "$resultCount · $description"
    return ChipResult.Result(text)
}

/** Single-date operators whose date belongs at the end of a Between range. */
private val beforeOperators = setOf(FilterOperator.Before, FilterOperator.OnOrBefore)

/** Fill [draft] from a committed filter value for [operator]. */
internal fun draftFromValue(
    operator: FilterOperator,
    value: String,
    draft: CompactDateDrafts = CompactDateDrafts(),
): CompactDateDrafts = when (operator) {
    // A Within value that fails to parse leaves the draft unchanged.
    FilterOperator.Within -> parseRelativeDuration(value)?.let { (amount, unit) ->
        draft.copy(amount = amount.toString(), unit = unit)
    } ?: draft
    FilterOperator.Between -> {
        // A value missing "..", or an empty one, still fills start and leaves end empty.
        val parts = value.split("..", limit = 2)
        draft.copy(
            start = extractDigits(parts.getOrNull(0) ?: ""),
            end = extractDigits(parts.getOrNull(1) ?: ""),
        )
    }
    else -> if (operator.takesNoValue) draft else draft.copy(start = extractDigits(value))
}

/**
 * The value `operator`+`draft` commits, or null when it
 * cannot commit yet (e.g. Between with an incomplete end).
 */
internal fun draftToValue(operator: FilterOperator, draft: CompactDateDrafts): String? = when {
    // Unary operators always commit the empty string, so they never block a commit.
    operator.takesNoValue -> ""
    operator == FilterOperator.Within ->
        draft.amount.toIntOrNull()?.takeIf { it > 0 }?.let { "$it:${draft.unit.name}" }
    operator == FilterOperator.Between -> {
        val start = (parseDateCode(draft.start) as? CompactDateState.Valid)?.date
        val end = (parseDateCode(draft.end) as? CompactDateState.Valid)?.date
        // Both ends must be complete, real dates; the committed range is sorted earliest first.
        if (start != null && end != null) formatSlashRange(start, end) else null
    }
    else -> (parseDateCode(draft.start) as? CompactDateState.Valid)?.date?.let { formatSlashDate(it) }
}

/**
 * Re-file the draft's digits on an operator swap. Leaving Between for a
 * single-date operator keeps the end for a before-operator and the start
 * otherwise, each falling back to the other; entering Between from a
 * before-operator moves its date to the end.
 */
internal fun swapOperatorDraft(
    from: FilterOperator,
    to: FilterOperator,
    draft: CompactDateDrafts,
): CompactDateDrafts {
    val fromBetween = from == FilterOperator.Between
    val toBetween = to == FilterOperator.Between
    // A single-date operator is any operator that is not Between, Within or unary.
    val fromSingle = !fromBetween && from != FilterOperator.Within && !from.takesNoValue
    val toSingle = !toBetween && to != FilterOperator.Within && !to.takesNoValue
    return if (fromBetween && toSingle) {
        val start = if (to in beforeOperators) {
            // A before-operator bounds the end of a range, so it takes the end digits, falling
            // back to the start when the end is empty.
            draft.end.ifEmpty { draft.start }
        } else {
            draft.start.ifEmpty { draft.end }
        }
        draft.copy(start = start)
    } else if (fromSingle && toBetween && from in beforeOperators) {
        // A before-operator's date becomes the range end, and the start is cleared.
        draft.copy(start = "", end = draft.start)
    } else {
        // All other swaps keep the draft's digits untouched.
        draft
    }
}

private val mainOperators =
    listOf(
        FilterOperator.Within,
        FilterOperator.Before,
        FilterOperator.After,
        FilterOperator.Between,
    )

package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterColumnType
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.describeCondition
import com.velnoro.p3.ui.components.filters.formatPlusMinus
import kotlin.math.abs
import kotlin.math.round

/**
 * Start-page operator list for [column]: the date operators for dates, length and
 * range bounds for durations, range/bounds/around/exact for numbers, bounds and exact
 * for star rating, mix/any-of/none-of for key, the collection set for tag/playlist,
 * and contains/is/exact/excludes for plain text.
 */
fun availableOperators(column: FilterColumn): List<FilterOperator> {
    val shapes = column.operatorSpecs.map { it.inputShape }.toSet()
    // Branch order matters because a column can match more than one branch. Date comes first, and
    // a Number column with a time input is treated as a duration.
    return when {
        column.type == FilterColumnType.Date ->
            getMainOperators()
        // Durations: length and range bounds.
        FilterInputShape.TimeInput in shapes || FilterInputShape.TimeRange in shapes ->
            listOf(
                FilterOperator.Length,
                FilterOperator.Between,
                FilterOperator.GreaterOrEqual,
                FilterOperator.LessOrEqual,
            )
        column.type == FilterColumnType.Number ->
            listOf(
                FilterOperator.Between,
                FilterOperator.GreaterOrEqual,
                FilterOperator.LessOrEqual,
                FilterOperator.PlusMinus,
                FilterOperator.Equals,
            )
        column.type == FilterColumnType.Rating ->
            listOf(
                FilterOperator.GreaterOrEqual,
                FilterOperator.LessOrEqual,
                FilterOperator.Equals,
            )
        // Musical key: the mix compare plus any-of/none-of.
        column.id == FilterColumnId.Key ->
            listOf(FilterOperator.Matches, FilterOperator.IsAny, FilterOperator.IsNot)
        // Collections carry the any-of/all-of/none-of/contains compares.
        column.type == FilterColumnType.Tag || column.type == FilterColumnType.Playlist ->
            listOf(
                FilterOperator.IsAny,
                FilterOperator.IsAll,
                FilterOperator.IsNot,
                FilterOperator.Contains,
            )
        // Plain text: contains, is, exact and excludes.
        FilterInputShape.TextInput in shapes ->
            listOf(
                FilterOperator.Contains,
                FilterOperator.IsAny,
                FilterOperator.Equals,
                FilterOperator.NotContains,
            )
        else -> column.operators
    }
}

/** True for non-collection columns whose operator specs include a plain text input. */
private fun containsTextInput(column: FilterColumn): Boolean {
    // Tag and playlist columns are never treated as text, so IsAny and IsNot keep their "Any of"
    // and "None of" labels on them.
    if (column.type == FilterColumnType.Tag || column.type == FilterColumnType.Playlist) {
        return false
    }
    val shapes = column.operatorSpecs.map { it.inputShape }.toSet()
    return FilterInputShape.TextInput in shapes
}

/**
 * Display label for [column]; star rating shows as the short "Rating".
 */
fun columnDisplayName(column: FilterColumn): String = when (column.id) {
    FilterColumnId.StarRating -> "Rating"
    else -> column.label
}

/**
 * Start-page operator menu label. Boolean columns use the [describeCondition]
 * wording and date columns the date labels.
 */
fun operatorLabel(column: FilterColumn, operator: FilterOperator): String {
    if (column.type == FilterColumnType.Boolean) {
        return describeCondition(column.id, operator)
    }
    // Date columns delegate to the one-argument operatorLabel overload, which is a different
    // function from this one, so this is not recursion.
    if (column.type == FilterColumnType.Date) return operatorLabel(operator)
    val numeric = column.type == FilterColumnType.Number ||
        column.type == FilterColumnType.Rating
    val textual = containsTextInput(column)
    return when (operator) {
        FilterOperator.Between -> "Between"
        FilterOperator.GreaterOrEqual -> "At least"
        FilterOperator.LessOrEqual -> "At most"
        FilterOperator.GreaterThan -> "More than"
        FilterOperator.LessThan -> "Less than"
        FilterOperator.PlusMinus -> "Around"
        FilterOperator.Equals -> if (numeric || textual) "Exactly" else "Is"
        FilterOperator.NotEquals -> if (numeric) "Not exactly" else "Is not"
        FilterOperator.Contains -> "Contains"
        FilterOperator.NotContains -> "Excludes"
        // On text columns IsAny and IsNot read as "Is" and "Is not", matching the menu from
        // availableOperators.
        FilterOperator.IsAny -> if (textual) "Is" else "Any of"
        FilterOperator.IsAll, FilterOperator.IncludeAll -> "All of"
        FilterOperator.IsNot -> if (textual) "Is not" else "None of"
        FilterOperator.IsNone -> "None of"
        FilterOperator.Matches -> "Mixes with"
        FilterOperator.Length -> "Length"
        FilterOperator.IsNull -> "Is empty"
        FilterOperator.IsNotNull -> "Is not empty"
        else -> operator.label.replaceFirstChar { it.uppercase() }
    }
}

/**
 * Carry a condition's value across an operator change on [column]: between single-
 * and multi-select inputs, and between numeric/time value inputs (reshaped to the
 * target operator's bound, range or tolerance form). Returns null when nothing needs
 * carrying or the value can't be converted.
 */
fun conditionFromChange(
    column: FilterColumn,
    previousOperator: FilterOperator,
    operator: FilterOperator,
    text: String,
    tagNames: List<Tag>,
    tagIds: List<String>,
    selected: List<String>,
): ContextFilter? {
    // Picking the operator already in use carries nothing, so the existing value stays as it is.
    if (previousOperator == operator) return null
    val previousShape = column.inputShapeFor(previousOperator)
    val shape = column.inputShapeFor(operator)
    // The same input shape keeps the value as-is, except single numeric/time inputs,
    // whose bound side may change.
    val keepValue = previousShape == shape &&
        shape != FilterInputShape.NumericInput &&
        shape != FilterInputShape.TimeInput
    // Matching shapes keep the text unchanged, but a single numeric or time input moving between
    // upper-bound and lower-bound operators is reparsed so it takes the right bound.
    if (keepValue) return null
    if (previousShape in selectShapes && shape in selectShapes) {
        // Single to multi: the trimmed text becomes the one selected label and raw value; blank
        // text carries nothing.
        if (previousShape == FilterInputShape.SingleSelect) {
            val single = text.trim().takeIf { it.isNotEmpty() } ?: return null
            return ContextFilter.Selection(
                tags = emptyList(),
                ids = listOf(single),
                labels = listOf(single),
            )
        }
        // Multi to single: only the first pick survives, and an id wins over a tag name; an empty
        // selection returns null.
        val pick = tagIds.firstOrNull() ?: tagNames.firstOrNull()?.name
        return pick?.let { ContextFilter.Value(it) }
    }
    if (previousShape !in valueShapes || shape !in valueShapes) return null
    // A value the parser can't read stops the carry here, so the target operator starts out blank.
    val prior = CompactNumbers.parse(previousShape, previousOperator, text)
        ?: return null
    val carried = when (shape) {
        FilterInputShape.NumericInput, FilterInputShape.TimeInput -> when (operator) {
            // Keep the bound side: upper bounds carry the upper value, Equals the
            // target, the rest the lower value.
            FilterOperator.LessOrEqual, FilterOperator.LessThan ->
                prior.upper ?: prior.lower
            FilterOperator.Equals -> prior.target ?: prior.lower ?: prior.upper
            else -> prior.lower ?: prior.upper
        }
        FilterInputShape.NumericRange, FilterInputShape.TimeRange ->
            "${prior.lower.orEmpty()}..${prior.upper.orEmpty()}"
        FilterInputShape.NumericTolerance -> {
            // A target keeps its delta (default 3); a range maps to its center ± half
            // its width; a single bound gets ±3.
            val lo = prior.lower?.toFloatOrNull()
            val hi = prior.upper?.toFloatOrNull()
            when {
                prior.target != null ->
                    formatPlusMinus(prior.target, prior.delta ?: "3")
                lo != null && hi != null -> {
                    // For example, 100..110 becomes a center of 105 with a half-width of 5, which
                    // formats as the 105±5 form.
                    val center = (lo + hi) / 2f
                    formatPlusMinus(formatNumber(center), formatNumber(abs(hi - lo) / 2f))
                }
                else ->
                    (prior.lower ?: prior.upper)?.let { formatPlusMinus(it, "3") }
            }
        }
        else -> null
    }
    // When the shape is unchanged and reshaping gives back the same text, nothing is returned, so
    // no update is emitted.
    return carried?.takeIf {
        previousShape != shape || it != text
    }?.let { ContextFilter.Value(it) }
}

private val selectShapes = setOf(FilterInputShape.SingleSelect, FilterInputShape.MultiSelect)
private val valueShapes = setOf(
    FilterInputShape.NumericInput,
    FilterInputShape.NumericRange,
    FilterInputShape.NumericTolerance,
    FilterInputShape.TimeInput,
    FilterInputShape.TimeRange,
)

/**
 * Split a tolerance value ("120±3", or "120:3" with the delta as a percentage of the
 * target) into target and delta; the delta falls back to "3".
 */
internal fun splitRatio(value: String): Pair<String, String> {
    val trimmed = value.trim()
    return when {
        trimmed.isEmpty() -> "" to "3"
        // Anything after the "±" is taken as written with no percentage scaling, and an empty side
        // comes back as an empty string.
        trimmed.contains("±") -> trimmed.substringBefore("±").trim() to trimmed.substringAfter("±").trim()
        trimmed.contains(":") -> {
            val target = trimmed.substringBefore(":").trim()
            val percent = trimmed.substringAfter(":").trim().toFloatOrNull()
            val targetFloat = target.toFloatOrNull()
            val delta = if (targetFloat != null && percent != null) {
                // For example, "120:5" gives a delta of 120 × 5 / 100 = 6, so the result is
                // ("120", "6"). An unreadable target or percent falls back to "3" while keeping
                // the target text.
                formatNumber(targetFloat * percent / 100f)
            } else {
                "3"
            }
            target to delta
        }
        else -> trimmed to "3"
    }
}

/**
 * Tolerance summary line: the resolved range with an optional unit, followed by the
 * frame description when there is one, e.g. "495–505 BPM".
 */
internal fun formatTolerance(
    target: String,
    delta: String,
    unit: String?,
    corridor: String?,
): String? {
    val t = target.trim().toFloatOrNull() ?: return null
    val d = delta.trim().toFloatOrNull() ?: return null
    // A negative delta would turn the range upside down, so it yields no summary.
    if (d < 0f) return null
    val lo = formatNumber(t - d)
    val hi = formatNumber(t + d)
    val suffix = unit?.let { " $it" }.orEmpty()
    val range = "$lo–$hi$suffix"
    val frame = corridor
    // Without a frame, only the range is shown, with no trailing separator.
    return listOfNotNull(range, frame).joinToString(" · ")
}

/** Round a number to two decimals, dropping the trailing ".0" of whole numbers. */
internal fun formatNumber(value: Float): String {
    // For example, 2.345 × 100 rounds to 234 or 235 depending on float error, so the last digit is
    // not guaranteed. Whole results print without ".0", so 5.0 shows as "5".
    val rounded = round(value * 100f) / 100f
    return if (rounded % 1f == 0f) rounded.toInt().toString() else rounded.toString()
}

/**
 * Unit suffix for a tolerance row: "BPM" for columns whose label mentions BPM.
 */
internal fun bpmSuffix(column: FilterColumn): String? {
    // The match is a case-insensitive substring, so any label that contains "bpm" gets the unit.
    if (column.label.contains("BPM", ignoreCase = true)) return "BPM"
    return null
}

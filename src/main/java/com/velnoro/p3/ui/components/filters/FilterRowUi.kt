/*
 * Holds the editable state of one filter row: a column, an operator, raw text, a parsed typed
 * value, and any chosen tags, ids or labels. isFilled decides whether the row has enough input for
 * the input shape its column gives the operator. The describe family renders the row as text at
 * three lengths, and each one draws its value from formatValue, which picks the best source among
 * selected tags, selected labels, the typed value and the raw text. Rows are immutable:
 * withRawValue reparses the text so that rawValue and typedValue stay paired, and the companion
 * factories resolve the column in a registry to fill in its default operator.
 */
package com.velnoro.p3.ui.components.filters

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.ui.support.formatDuration

/**
 * rowId is generated once per construction; copy() passes the current rowId along, so every row
 * derived through withRawValue, copyWithValues or copy keeps the same id.
 */
data class FilterRowUi(
    val rowId: String = generateRandomId(),
    val conjunction: FilterConjunction? = null,
    val columnId: FilterColumnId = FilterColumnId.Title,
    val operator: FilterOperator = FilterOperator.Contains,
    val rawValue: String = "",
    val typedValue: FilterValue? = null,
    val selectedTags: List<Tag> = emptyList(),
    val selectedIds: List<String> = emptyList(),
    val selectedLabels: List<String> = emptyList(),
) {
    /**
     * Operators that take no value count as filled whatever the fields hold; otherwise only the
     * field that matches the column's input shape for this operator is checked.
     */
    fun isFilled(column: FilterColumn): Boolean {
        if (operator.takesNoValue) return true
        return when (column.inputShapeFor(operator)) {
            FilterInputShape.OperatorOnly, FilterInputShape.NoValue -> true
            FilterInputShape.TextInput -> rawValue.isNotBlank()
            // Tag and Playlist columns keep their choices in selectedTags, and other columns keep
            // them in selectedIds; selectedLabels alone never fills a MultiSelect row.
            FilterInputShape.MultiSelect -> if (column.type == FilterColumnType.Tag || column.type == FilterColumnType.Playlist) {
                selectedTags.isNotEmpty()
            } else {
                selectedIds.isNotEmpty()
            }
            FilterInputShape.SingleSelect -> rawValue.isNotBlank()
            // For numeric, star, time and date shapes the raw text alone is not enough: the row is
            // filled only once typedValue is set, which withRawValue does through parseValue.
            FilterInputShape.NumericInput,
            FilterInputShape.NumericRange,
            FilterInputShape.NumericTolerance,
            FilterInputShape.StarPicker,
            FilterInputShape.TimeInput,
            FilterInputShape.TimeRange,
            FilterInputShape.DateInput,
            FilterInputShape.DateRange,
            FilterInputShape.RelativeDate,
            -> typedValue != null
            // Checkbox and discrete-option rows are filled when either ids or labels are present.
            FilterInputShape.CheckboxList, FilterInputShape.DiscreteOptions -> selectedIds.isNotEmpty() || selectedLabels.isNotEmpty()
        }
    }

    fun describe(column: FilterColumn): String = describeCondition(column)

    /**
     * Builds the compact condition text without the column name. On Boolean columns every no-value
     * operator goes to the two-argument describeCondition; on other columns IsNull and IsNotNull
     * become fixed words.
     */
    fun describeCondition(column: FilterColumn): String {
        if (operator.takesNoValue) {
            return when {
                column.type == FilterColumnType.Boolean ->
                    describeCondition(column.id, operator)
                operator == FilterOperator.IsNull -> "Empty"
                operator == FilterOperator.IsNotNull -> "Not empty"
                else -> describeCondition(column.id, operator)
            }
        }
        // The value is formatted once and then wrapped per operator; for example GreaterOrEqual
        // with value 3 yields "≥ 3".
        val value = formatValue(column, column.inputShapeFor(operator))
        return when (operator) {
            FilterOperator.Contains -> value.quoteWithSuffix()
            FilterOperator.NotContains -> "Not ${value.quoteWithSuffix()}"
            FilterOperator.IsAny -> "Any $value"
            FilterOperator.IsAll -> "All $value"
            FilterOperator.IsNot -> "Not $value"
            FilterOperator.IsNone -> "Not $value"
            FilterOperator.Equals -> "= $value"
            FilterOperator.NotEquals -> "\u2260 $value"
            FilterOperator.GreaterThan -> "> $value"
            FilterOperator.GreaterOrEqual -> "\u2265 $value"
            FilterOperator.LessThan -> "< $value"
            FilterOperator.LessOrEqual -> "\u2264 $value"
            // Between turns "1..5" into "1 - 5".
            FilterOperator.Between -> formatRange(value)
            // PlusMinus prefers the typed value and passes the formatted value along only as the
            // fallback.
            FilterOperator.PlusMinus -> formatTolerance(value)
            FilterOperator.Matches -> "Mixes with $value"
            FilterOperator.On,
            FilterOperator.NotOn,
            FilterOperator.Before,
            FilterOperator.OnOrBefore,
            FilterOperator.After,
            FilterOperator.OnOrAfter,
            -> "${operator.label} $value"
            // Within and Length ignore the formatted value and build their text from typedValue or
            // from the resolved labels.
            FilterOperator.Within -> formatWithin()
            FilterOperator.Length -> formatLength()
            else -> value
        }
    }

    /**
     * Only Contains, NotContains and Between differ from describeCondition here. No-value
     * operators and every other operator give the same text.
     */
    fun describeShort(column: FilterColumn): String {
        if (operator.takesNoValue) return describeCondition(column)
        val value = formatValue(column, column.inputShapeFor(operator))
        return when (operator) {
            FilterOperator.Contains -> value.curlyQuoteWithSuffix()
            FilterOperator.NotContains -> "Not ${value.curlyQuoteWithSuffix()}"
            // Uses an unspaced en dash, so "1..5" becomes "1–5" rather than the "1 - 5" of
            // describeCondition.
            FilterOperator.Between -> value.replace("..", "\u2013")
            else -> describeCondition(column)
        }
    }

    /**
     * Prefixes the condition with the column label. Boolean columns return the bare condition,
     * since it already names the state.
     */
    fun describeFull(column: FilterColumn): String {
        if (column.type == FilterColumnType.Boolean) {
            val cond = describeCondition(column)
            return cond
        }
        val noun = column.columnLabel()
        // Lowers the first letter only when the second letter is lowercase, so "Title" becomes
        // "title" while an all-caps label stays as it is. An empty or one-letter label is left
        // unchanged.
        val nounLowered = if (noun.getOrNull(1)?.isLowerCase() == true) {
            noun[0].lowercase() + noun.substring(1)
        } else {
            noun
        }
        return when (operator) {
            // IsNull and IsNotNull are matched before the takesNoValue check, so they keep the
            // noun instead of falling through to describeCondition.
            FilterOperator.IsNull -> "$noun is empty"
            FilterOperator.IsNotNull -> "$noun is not empty"
            else -> {
            if (operator.takesNoValue) return describeCondition(column)
            // An unfilled row shows only the noun, which keeps the "?" placeholder from
            // formatValue out of the full text.
            if (!isFilled(column)) return noun
            val value = formatValue(column, column.inputShapeFor(operator))
            val isNumeric = column.type == FilterColumnType.Number || column.type == FilterColumnType.Rating
            when (operator) {
                FilterOperator.Contains -> "$noun ${value.curlyQuoteWithSuffix()}"
                FilterOperator.NotContains -> "Not $nounLowered ${value.curlyQuoteWithSuffix()}"
                // The Key column reads with "=", while other columns put the value straight after
                // the noun.
                FilterOperator.IsAny -> if (column.id == FilterColumnId.Key) "$noun = $value" else "$noun $value"
                FilterOperator.IsAll,
                FilterOperator.IncludeAll,
                -> "$noun all of $value"
                FilterOperator.IsNot -> "Not $nounLowered $value"
                FilterOperator.IsNone -> "Not $nounLowered $value"
                // Number and Rating columns use symbols; other columns read as words, for example
                // "Not title x".
                FilterOperator.Equals -> if (isNumeric) "$noun = $value" else "$noun $value"
                FilterOperator.NotEquals -> if (isNumeric) "$noun \u2260 $value" else "Not $nounLowered $value"
                FilterOperator.GreaterThan -> "$noun > $value"
                FilterOperator.GreaterOrEqual -> "$noun \u2265 $value"
                FilterOperator.LessThan -> "$noun < $value"
                FilterOperator.LessOrEqual -> "$noun \u2264 $value"
                FilterOperator.Between -> "$noun ${value.replace("..", "\u2013")}"
                FilterOperator.PlusMinus -> "$noun ${formatTolerance(value)}"
                FilterOperator.Matches -> "$noun $value"
                FilterOperator.On,
                FilterOperator.NotOn,
                FilterOperator.Before,
                FilterOperator.OnOrBefore,
                FilterOperator.After,
                FilterOperator.OnOrAfter,
                -> "$noun ${operator.label.lowercase()} $value"
                // formatWithin starts with "Last", so that word is lowercased after the noun,
                // giving "<noun> last 3 days".
                FilterOperator.Within -> {
                    val within = formatWithin()
                    "$noun ${within.replaceFirstChar { it.lowercase() }}"
                }
                FilterOperator.Length -> {
                    val len = formatLength()
                    "$noun ${len.replaceFirstChar { it.lowercase() }}"
                }
                else -> "$noun $value"
            }
            }
        }
    }

    /**
     * Order of precedence: chosen tags on Tag and Playlist columns, then MultiSelect labels, then
     * CheckboxList labels, then duration columns, then date and number types, then a SingleSelect
     * label, then the trimmed raw text, and finally "?".
     */
    private fun formatValue(column: FilterColumn, shape: FilterInputShape): String {
        // Selected items take precedence over the raw text.
        if (column.type == FilterColumnType.Tag || column.type == FilterColumnType.Playlist) {
            if (selectedTags.isNotEmpty()) {
                return summarizeList(selectedTags.map { it.name })
            }
        }
        // Long selections are shortened: ["Rock", "Jazz", "Pop"] becomes "Rock +2".
        if (shape == FilterInputShape.MultiSelect && selectedLabels.isNotEmpty()) {
            return summarizeList(selectedLabels)
        }
        if (shape == FilterInputShape.CheckboxList && (selectedLabels.isNotEmpty() || selectedIds.isNotEmpty())) {
            return resolveLabels().joinToString(", ") { capitalizeFirst(it) }
        }
        // Duration and AvgDuration are matched by id before the type checks, so they go through
        // formatDuration whatever their column type is.
        if (column.id == FilterColumnId.Duration || column.id == FilterColumnId.AvgDuration) {
            return formatNumberValue()
        }
        return when {
            column.type == FilterColumnType.Date -> formatDateValue()
            column.type == FilterColumnType.Number -> formatNumericValue()
            shape == FilterInputShape.SingleSelect && selectedLabels.isNotEmpty() -> selectedLabels.first()
            rawValue.isNotBlank() -> rawValue.trim()
            else -> "?"
        }
    }

    /**
     * An empty list gives "", and a single item is returned as it is.
     */
    private fun summarizeList(labels: List<String>): String {
        val first = labels.firstOrNull() ?: ""
        return if (labels.size > 1) "$first +${labels.size - 1}" else first
    }

    /**
     * Typed numbers are cut to Int before formatDuration. Raw "90..180" formats each side, but if
     * either side fails toIntOrNull, including because of surrounding spaces, the trimmed raw text
     * is shown instead.
     */
    private fun formatNumberValue(): String {
        return when (val t = typedValue) {
            is FilterValue.NumberRangeValue -> "${formatDuration(t.lower.toInt())}..${formatDuration(t.upper.toInt())}"
            is FilterValue.NumberValue -> formatDuration(t.value.toInt())
            else -> {
                val parts = rawValue.split("..", limit = 2)
                when {
                    parts.size == 2 -> {
                        val lo = parts[0].toIntOrNull()?.let { formatDuration(it) }
                        val hi = parts[1].toIntOrNull()?.let { formatDuration(it) }
                        if (lo != null && hi != null) "$lo..$hi" else rawValue.trim()
                    }
                    rawValue.toIntOrNull() != null -> formatDuration(rawValue.toInt())
                    else -> rawValue.trim()
                }
            }
        }
    }

    private fun formatDateValue(): String {
        return when (val t = typedValue) {
            is FilterValue.DateValue -> t.formatDate()
            is FilterValue.DateRangeValue -> "${t.start.formatDate()}..${t.end.formatDate()}"
            else -> {
                // With limit 2, "a..b..c" splits into "a" and "b..c", and each part goes through
                // normalizeDate.
                val parts = rawValue.split("..", limit = 2)
                when {
                    parts.size == 2 -> parts.map { normalizeDate(it) }.joinToString("..")
                    else -> normalizeDate(rawValue)
                }
            }
        }
    }

    /**
     * Typed shapes render as "lo..hi", "target:percent" or "target±delta". Raw text is tried first
     * as a ".." range, then as a ":" tolerance, and finally as a single number.
     */
    private fun formatNumericValue(): String {
        return when (val t = typedValue) {
            is FilterValue.NumberRangeValue -> "${t.lower.floatText()}..${t.upper.floatText()}"
            is FilterValue.NumberToleranceValue -> "${t.target.floatText()}:${t.percent}"
            is FilterValue.NumberAroundValue -> "${t.target.floatText()}\u00b1${t.delta.floatText()}"
            is FilterValue.NumberValue -> t.value.floatText()
            else -> {
                val parts = rawValue.split("..", limit = 2)
                if (parts.size == 2) {
                    // This return leaves formatNumericValue directly, so the tolerance split is
                    // skipped.
                    return parts.map { it.normalizeNumberText() }.joinToString("..")
                }
                val tolParts = rawValue.split(":", limit = 2)
                if (tolParts.size == 2) {
                    "${tolParts[0].normalizeNumberText()}:${tolParts[1].trim()}"
                } else {
                    rawValue.normalizeNumberText()
                }
            }
        }
    }

    private fun formatRange(value: String): String = value.replace("..", " - ")

    /**
     * Produces "t ± d" for an around value and "t ± p%" for a percent tolerance. Raw "120:5"
     * becomes "120 ± 5%", and any other text falls back to the passed value.
     */
    private fun formatTolerance(value: String): String {
        val around = typedValue as? FilterValue.NumberAroundValue
        if (around != null) {
            return "${around.target.floatText()} \u00b1 ${around.delta.floatText()}"
        }
        val tolerance = typedValue as? FilterValue.NumberToleranceValue
        if (tolerance != null) {
            return "${tolerance.target.floatText()} \u00b1 ${tolerance.percent}%"
        }
        val parts = rawValue.split(":", limit = 2)
        return if (parts.size == 2) {
            "${parts[0].trim()} \u00b1 ${parts[1].trim()}%"
        } else {
            value
        }
    }

    private fun formatWithin(): String {
        // Without a RelativeDateValue, the trimmed raw text follows "Last".
        val rel = typedValue as? FilterValue.RelativeDateValue ?: return "Last ${rawValue.trim()}"
        val unit = rel.unit.name.lowercase()
        // The plural is formed by appending "s" to the lowercased enum name: amount 1 gives "Last
        // <unit>", and amount 3 gives "Last 3 <unit>s".
        return if (rel.amount == 1) "Last $unit" else "Last ${rel.amount} ${unit}s"
    }

    /**
     * The first label is capitalized and every later one is fully lowercased, so labels "short
     * (a)" and "Long (b)" give "Short, long".
     */
    private fun formatLength(): String {
        val labels = resolveLabels()
        return labels.mapIndexed { index, label ->
            val t = capitalizeFirst(label)
            if (index == 0) t else t.lowercase()
        }.joinToString(", ")
    }

    /**
     * Labels win whenever present. Otherwise each id is looked up, and ids with no label are
     * dropped.
     */
    private fun resolveLabels(): List<String> {
        if (selectedLabels.isNotEmpty()) return selectedLabels
        return selectedIds.mapNotNull { DurationFilterOptions.findLabel(it) }
    }

    /**
     * Drops everything from the first " (" onward and then uppercases the first character: "fast
     * (x)" becomes "Fast".
     */
    private fun capitalizeFirst(value: String): String {
        val t = value.substringBefore(" (")
        return t.replaceFirstChar { it.uppercase() }
    }

    /**
     * The only path here that sets typedValue; it parses by column type, so callers must pass the
     * row's own column.
     */
    fun withRawValue(raw: String, column: FilterColumn): FilterRowUi =
        copy(rawValue = raw, typedValue = parseValue(raw, column.type))

    /** This row picking [values], shown as [valueLabels]. */
    fun copyWithValues(values: List<String>, valueLabels: List<String> = values): FilterRowUi =
        copy(selectedIds = values, selectedLabels = valueLabels)

    companion object {
        /** A row on [columnId] with [operator] and the typed [value], after a row of its own [conjunction]. */
        fun createFilterRow(
            columnId: FilterColumnId,
            operator: FilterOperator?,
            value: String = "",
            catalog: FilterColumnRegistry = FilterColumnCatalog,
            conjunction: FilterConjunction? = null,
        ): FilterRowUi = create(columnId, operator, value, catalog).copy(conjunction = conjunction)

        // This overload leaves conjunction null, while the overload below defaults it to And.
        fun create(
            columnId: FilterColumnId = FilterColumnId.Title,
            operator: FilterOperator? = null,
            initialValue: String = "",
            registry: FilterColumnRegistry = FilterColumnCatalog,
        ): FilterRowUi {
            // findColumn's result is forced with !!, so an id missing from the registry throws.
            val column = registry.findColumn(columnId)!!
            val resolvedOperator = operator ?: column.defaultOperator
            // rawValue is set here and then set again by withRawValue, which also parses it.
            return FilterRowUi(
                columnId = columnId,
                operator = resolvedOperator,
                rawValue = initialValue,
            ).withRawValue(initialValue, column)
        }

        // The same construction as above, with the conjunction given as the first parameter.
        fun create(
            conjunction: FilterConjunction = FilterConjunction.And,
            columnId: FilterColumnId = FilterColumnId.Title,
            operator: FilterOperator? = null,
            initialValue: String = "",
            registry: FilterColumnRegistry = FilterColumnCatalog,
        ): FilterRowUi {
            val column = registry.findColumn(columnId)!!
            val resolvedOperator = operator ?: column.defaultOperator
            return FilterRowUi(
                conjunction = conjunction,
                columnId = columnId,
                operator = resolvedOperator,
                rawValue = initialValue,
            ).withRawValue(initialValue, column)
        }
    }
}

/*
 * Turns a filter's stored value text back into the numbers a compact filter shows, choosing the
 * reading by the filter's input shape and operator. Range shapes split on "..", tolerance values
 * give a target and delta plus a lower/upper band, and single values go on the upper side for
 * less-than operators and on the lower side otherwise.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.ui.components.filters.FilterOperator

/**
 * The numeric parts of a filter's stored value text, read back out via [splitRatio].
 */
internal data class CompactNumbers(
    val lower: String?,
    val upper: String?,
    val target: String? = null,
    val delta: String? = null,
) {
    companion object {
        /** Null when the value is empty or has no usable number. */
        fun parse(shape: FilterInputShape, operator: FilterOperator, text: String): CompactNumbers? {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return null
            return when (shape) {
                FilterInputShape.NumericRange, FilterInputShape.TimeRange -> {
                    // With limit 2 only the first ".." splits, so "1..2..3" gives lower "1" and
                    // upper "2..3"; "..7" gives only upper "7", and "5" only lower "5".
                    val parts = trimmed.split("..", limit = 2)
                    val lower = parts.getOrNull(0)?.trim()?.takeIf { it.isNotEmpty() }
                    val upper = parts.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
                    if (lower == null && upper == null) null else CompactNumbers(lower, upper)
                }
                FilterInputShape.NumericTolerance -> {
                    val (target, delta) = splitRatio(trimmed)
                    val targetValue = target.toFloatOrNull() ?: return null
                    // An unreadable delta counts as zero, so both bounds format the target itself;
                    // target 10 with delta 2 gives formatNumber(8f) and formatNumber(12f).
                    val deltaValue = delta.toFloatOrNull() ?: 0f
                    CompactNumbers(
                        lower = formatNumber(targetValue - deltaValue),
                        upper = formatNumber(targetValue + deltaValue),
                        target = target,
                        delta = delta,
                    )
                }
                else -> when (operator) {
                    FilterOperator.LessOrEqual, FilterOperator.LessThan ->
                        CompactNumbers(lower = null, upper = trimmed)
                    else -> CompactNumbers(lower = trimmed, upper = null)
                }
            }
        }
    }
}

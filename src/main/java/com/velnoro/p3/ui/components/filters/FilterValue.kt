/*
 * Holds one stored filter value as a variant of a closed set of immutable data classes, so code
 * reading it can switch over every case with an exhaustive when.
 */
package com.velnoro.p3.ui.components.filters

import com.velnoro.p3.domain.filtering.RelativeDateUnit

/**
 * Single stored value for a filter criterion.
 */
sealed class FilterValue {
    data class TextValue(val value: String) : FilterValue()

    data class NumberValue(val value: Float) : FilterValue()
    data class NumberRangeValue(val lower: Float, val upper: Float) : FilterValue()
    data class NumberToleranceValue(val target: Float, val percent: Int) : FilterValue()
    data class NumberAroundValue(val target: Float, val delta: Float) : FilterValue()

    data class IntegerValue(val value: Int) : FilterValue()

    data class DateValue(val day: Int, val month: Int, val year: Int) : FilterValue()
    /**
     * Start and end are full DateValue objects, and nothing here checks that start comes before
     * end or that either date exists.
     */
    data class DateRangeValue(val start: DateValue, val end: DateValue) : FilterValue()
    data class RelativeDateValue(val amount: Int, val unit: RelativeDateUnit) : FilterValue()

    data class EnumValue(val value: String) : FilterValue()
}

package com.velnoro.p3.ui.components.filters

import com.velnoro.p3.domain.filtering.RelativeDateUnit

/**
 * Single stored value for a filter criterion.
 */
sealed class FilterValue {
    data class Text(val value: String) : FilterValue()

    data class Number(val value: Float) : FilterValue()
    data class NumberRange(val lower: Float, val upper: Float) : FilterValue()
    /**
     * Percent is a whole number, unlike the Float target and delta of the other number forms.
     */
    data class NumberTolerance(val target: Float, val percent: Int) : FilterValue()
    data class NumberAround(val target: Float, val delta: Float) : FilterValue()

    data class Integer(val value: Int) : FilterValue()

    data class Date(val day: Int, val month: Int, val year: Int) : FilterValue()
    /**
     * Both ends are full Date values, so a range carries day, month and year for each bound.
     */
    data class DateRange(val start: Date, val end: Date) : FilterValue()
    data class RelativeDate(val amount: Int, val unit: RelativeDateUnit) : FilterValue()

    data class Enum(val value: String) : FilterValue()
}

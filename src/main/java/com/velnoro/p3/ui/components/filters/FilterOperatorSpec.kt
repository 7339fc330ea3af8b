package com.velnoro.p3.ui.components.filters

import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.domain.filtering.FilterValueType

/** What a column's operator takes: its input and its kind of value. */
data class FilterOperatorSpec(
    val operator: FilterOperator,
    val inputShape: FilterInputShape,
    val valueType: FilterValueType,
)

package com.velnoro.p3.ui.filterstate

import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator
import com.velnoro.p3.ui.components.filters.FilterRowUi
import kotlin.random.Random

/** Represents a group of filter rows linked by a shared operator. */
data class AdvancedFilterGroupUi(
    val id: String = Random.nextLong().toString(),
    val operator: AdvancedGroupOperator = AdvancedGroupOperator.AllTrue,
    val rows: List<FilterRowUi> = emptyList(),
)

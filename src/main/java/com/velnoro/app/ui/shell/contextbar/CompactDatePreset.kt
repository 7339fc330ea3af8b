package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.components.filters.FilterOperator

/** One quick-preset card: its display label and the operator and value it applies. */
data class CompactDatePreset(
    val label: String,
    val operator: FilterOperator,
    val value: String,
)

/*
 * Carries a scrollbar's maximum and current value as plain integers.
 */
package com.velnoro.p3.ui.designsystem.components

data class LazyListScrollbarMetrics(
    val maxValue: Int,
    val value: Int,
)

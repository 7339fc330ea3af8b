/*
 * Holds a target list index and the pixel scroll offset to apply to it.
 */
package com.velnoro.p3.ui.keyboard

data class ScrollPlan(
    val index: Int,
    val scrollOffset: Int,
)

package com.velnoro.app.ui.screens.tracks

/**
 * [availableCount] out of [totalCount]; [unavailableCount] is the remainder,
 * never below zero.
 */
data class ContextBadgeAvailability(
    val availableCount: Int,
    val totalCount: Int,
) {
    /**
     * If availableCount exceeds totalCount, for example 5 of 3, this gives 0 rather than -2.
     */
    val unavailableCount: Int get() = (totalCount - availableCount).coerceAtLeast(0)
}

/*
 * Collects first and last visible index pairs and passes the callback a padded IntRange.
 */
package com.velnoro.app.ui.shell.player

import kotlinx.coroutines.flow.FlowCollector

private class VisibleRangeCollector(
    private val onRange: (IntRange) -> Unit,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // For example, (10, 25) gives 0..65 because the start is clamped at 0. The end is not
        // capped, so it can pass the list's last index.
        val (first, last) = value
        // Widen the visible index range by 40 on each side.
        onRange(
            IntRange(
                (first - 40).coerceAtLeast(0),
                last + 40,
            ),
        )
    }
}

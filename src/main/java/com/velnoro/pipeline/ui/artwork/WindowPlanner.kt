package com.velnoro.pipeline.ui.artwork

/**
 * Pure planning of the display-index window to prefetch ahead of or behind the visible
 * range. The window is counted in display indices, independent of how many rows those
 * become at the current column count.
 */
object WindowPlanner {
    /**
     * Up to [windowSize] indices after [last] when moving forward, or before [first]
     * (nearest first) when moving backward, kept within `0 until count`.
     */
    fun planWindow(
        first: Int,
        last: Int,
        count: Int,
        windowSize: Int,
        direction: ArtworkScrollDirection,
    ): List<Int> {
        // Bad or empty input yields no window rather than an invalid range.
        if (count <= 0 || windowSize <= 0 || first < 0 || last < first) return emptyList()
        return when (direction) {
            // For example, last 10, windowSize 30 and count 25 gives 11..24; when last is already
            // count - 1 the range is empty.
            ArtworkScrollDirection.Forward ->
                ((last + 1)..minOf(last + windowSize, count - 1)).toList()

            // Counting down lists the nearest index first, so the closest items are requested
            // first.
            ArtworkScrollDirection.Backward ->
                (minOf(first - 1, count - 1) downTo maxOf(first - windowSize, 0)).toList()
        }
    }

    /** A smaller [index] than [previous] means the user is scrolling back; anything
     *  else continues forward. A null [previous] (first sight) defaults to forward. */
    fun directionFor(previous: Int?, index: Int): ArtworkScrollDirection =
        if (previous != null && index < previous) ArtworkScrollDirection.Backward else ArtworkScrollDirection.Forward
}

/*
 * Decides how a list should scroll so an item shows below a sticky header, using the visible
 * items' pixel offsets and sizes. findScrollPlan returns null when the item is already fully
 * shown. Otherwise its plan either offsets by minus the header height or by the pixels the item
 * overhangs the viewport bottom. countItemsAtOrAbove counts visible items starting at or past a
 * given offset.
 */
package com.velnoro.p3.ui.keyboard

object ScrollPlanner {
    fun findScrollPlan(
        flatIndex: Int,
        stickyHeaderHeightPx: Int,
        visibleItems: List<VisibleItem>,
        viewportHeightPx: Int,
    ): ScrollPlan? {
        // With zero or negative viewport height, nothing can be measured, so the header-based plan
        // is used.
        if (viewportHeightPx <= 0) {
            return ScrollPlan(flatIndex, -stickyHeaderHeightPx)
        }
        val item = visibleItems.find { it.index == flatIndex }
        return if (item != null) {
            val itemStart = item.offset
            val itemEnd = item.offset + item.size
            // A fully visible item needs no scrolling.
            when {
                // Example: offset 100, size 40, sticky header 80, viewport height 200 gives 100..140
                // inside 80..200, so no plan.
                itemStart >= stickyHeaderHeightPx && itemEnd <= viewportHeightPx -> null
                // An item starting behind the header gets the same header-based offset as an
                // unmeasured item.
                itemStart < stickyHeaderHeightPx -> ScrollPlan(flatIndex, -stickyHeaderHeightPx)
                // Scrolls by exactly the overhang: an item ending at 230 with viewport height 200 gives
                // 30.
                itemEnd > viewportHeightPx -> ScrollPlan(flatIndex, (itemEnd - viewportHeightPx).coerceAtLeast(0))
                else -> ScrollPlan(flatIndex, -stickyHeaderHeightPx)
            }
        } else {
            // Whether the item lies before, after or between the visible ones, the plan is the
            // same header-based one; an empty list gives null bounds and reaches the else branch.
            val firstVisible = visibleItems.minOfOrNull { it.index }
            val lastVisible = visibleItems.maxOfOrNull { it.index }
            when {
                firstVisible != null && flatIndex < firstVisible -> ScrollPlan(flatIndex, -stickyHeaderHeightPx)
                lastVisible != null && flatIndex > lastVisible -> ScrollPlan(flatIndex, -stickyHeaderHeightPx)
                else -> ScrollPlan(flatIndex, -stickyHeaderHeightPx)
            }
        }
    }

    fun countItemsAtOrAbove(
        visibleItems: List<VisibleItem>,
        scrollOffset: Int,
    ): Int {
        // Example: offsets 0, 40, 80 with scrollOffset 40 give 2; an empty list or an offset past
        // every item still gives 1.
        return visibleItems
            .count { it.offset >= scrollOffset }
            .coerceAtLeast(1)
    }
}

package com.velnoro.p3.ui.keyboard

fun findScrollPlan(
    targetIndex: Int,
    scrollOffset: Int,
    visibleItems: List<VisibleItem>,
    viewportEndOffset: Int,
): ScrollPlan? {
    // A non-positive viewport end means nothing has been laid out yet, so items cannot be
    // measured; plan a jump back to the start.
    if (viewportEndOffset <= 0) {
        return ScrollPlan(targetIndex, -scrollOffset)
    }
    val item = visibleItems.find { it.index == targetIndex }
    return if (item != null) {
        val itemStart = item.offset
        val itemEnd = item.offset + item.size
        // A fully visible item needs no scrolling.
        when {
            // Example: offset 100, size 40, scrollOffset 80, viewport end 200 gives 100..140
            // inside 80..200, so no plan.
            itemStart >= scrollOffset && itemEnd <= viewportEndOffset -> null
            itemStart < scrollOffset -> ScrollPlan(targetIndex, -scrollOffset)
            // Scrolls by exactly the overhang: an item ending at 230 with viewport end 200 gives
            // 30.
            itemEnd > viewportEndOffset -> ScrollPlan(targetIndex, (itemEnd - viewportEndOffset).coerceAtLeast(0))
            else -> ScrollPlan(targetIndex, -scrollOffset)
        }
    } else {
        // An empty visible list leaves both bounds null, so every target falls to the default
        // plan.
        val firstVisible = visibleItems.minOfOrNull { it.index }
        val lastVisible = visibleItems.maxOfOrNull { it.index }
        when {
            firstVisible != null && targetIndex < firstVisible -> ScrollPlan(targetIndex, -scrollOffset)
            lastVisible != null && targetIndex > lastVisible -> ScrollPlan(targetIndex, -scrollOffset)
            else -> ScrollPlan(targetIndex, -scrollOffset)
        }
    }
}

/**
 * Never returns less than 1, even when no item starts at or after scrollOffset.
 */
fun countItemsAtOrAbove(
    visibleItems: List<VisibleItem>,
    scrollOffset: Int,
): Int {
    return visibleItems
        .count { it.offset >= scrollOffset }
        .coerceAtLeast(1)
}

package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.geometry.Rect
import com.velnoro.p3.ui.keyboard.KeyIntent
import com.velnoro.p3.ui.keyboard.ListEdge
import com.velnoro.p3.ui.keyboard.ScrollPlan
import com.velnoro.p3.ui.keyboard.ScrollPlanner
import com.velnoro.p3.ui.keyboard.VisibleItem
import kotlin.ranges.coerceIn

@Composable
fun KeyboardScrollEffect(
    state: LazyListState,
    pending: PendingKeyboardScroll?,
    onScrolled: () -> Unit,
) {
    // Keyed on the request, so a new pending scroll restarts the effect and null does nothing.
    LaunchedEffect(pending) {
        val request = pending ?: return@LaunchedEffect
        val layoutInfo = state.layoutInfo
        val plan = ScrollPlanner.findScrollPlan(
            flatIndex = request.targetListIndex,
            stickyHeaderHeightPx = request.stickyHeaderHeightPx,
            visibleItems = layoutInfo.visibleItemsInfo.map { info ->
                VisibleItem(info.index, info.offset, info.size)
            },
            viewportHeightPx = layoutInfo.viewportSize.height,
        )
        if (plan != null) state.scrollToItem(plan.index, plan.scrollOffset)
        // Called even when no plan is found, so the pending request is always cleared.
        onScrolled()
    }
}

/**
 * Convenience wrapper around ScrollPlanner for call sites that already have
 * a Rect (rather than just a pixel height) for the sticky header.
 */
fun findItemIndex(
    flatIndex: Int,
    stickyHeaderRect: Rect?,
    viewportHeightPx: Int,
    visibleItems: List<VisibleItem>,
): ScrollPlan? = ScrollPlanner.findScrollPlan(
    flatIndex = flatIndex,
    stickyHeaderHeightPx = stickyHeaderRect?.let { (it.bottom - it.top).toInt().coerceAtLeast(0) } ?: 0,
    visibleItems = visibleItems,
    viewportHeightPx = viewportHeightPx,
)

/** Finds the next index in the direction of [action]'s delta, starting from the
 *  current cursor (or just outside [minIndex]..[maxIndex] when there is none),
 *  for which [isValidTarget] holds, within 0 until [focusMaxIndex]. */
fun findNextIndex(
    action: KeyIntent.MoveCursor,
    cursorIndex: Int?,
    anchorIndex: Int?,
    minIndex: Int,
    maxIndex: Int,
    focusMaxIndex: Int,
    isValidTarget: (Int) -> Boolean,
): Int? {
    // Reduces any delta to a unit step, so a delta of 5 still scans one index at a time; zero
    // stays zero.
    val direction = if (action.delta > 0) 1 else if (action.delta < 0) -1 else action.delta
    val startAnchor = when {
        // Without a cursor, moving down starts just above minIndex so the first step lands on
        // minIndex itself.
        direction > 0 -> minIndex - 1
        else -> maxIndex + 1
    }
    val startFocus = if (action.extend) {
        cursorIndex ?: anchorIndex
    } else {
        findFirstMatchingIndex(
            cursorIndex, anchorIndex,
            minIndex, maxIndex, isValidTarget,
        )
    }
    val rawStart = startFocus ?: startAnchor
    // When not extending, the first step follows the pressed delta clamped to one row.
    val startDirection = if (action.extend) direction else action.delta.coerceIn(-1, 1)
    var index = rawStart + startDirection
    // The scan is bounded by focusMaxIndex, not minIndex..maxIndex, and gives null on running off
    // either end.
    while (index in 0 until focusMaxIndex) {
        if (isValidTarget(index)) return index
        index += direction
    }
    return null
}

/** Home/End equivalent of [findNextIndex]: returns the first valid index
 *  found when scanning from the given edge of the list. */
fun findEdgeIndex(
    edge: ListEdge,
    selectableCount: Int,
    isValidTarget: (Int) -> Boolean,
): Int? {
    // An empty or negative count has no edge to land on.
    if (selectableCount <= 0) return null
    return when (edge) {
        ListEdge.Home -> (0 until selectableCount).firstOrNull(isValidTarget)
        ListEdge.End -> (selectableCount - 1 downTo 0).firstOrNull(isValidTarget)
    }
}

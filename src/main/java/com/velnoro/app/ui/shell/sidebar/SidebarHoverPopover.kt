/*
 * Shows sidebar popovers: SidebarHoverPopover opens a non-focusable Popup while its trigger or the
 * popup is hovered, and SidebarClickPopover shows a focusable Popup while the caller's open flag
 * is true. For hover popovers, an optional SidebarSelectionState from LocalSidebarGroup must claim
 * the key before opening, and the key is released on close or disposal. When hover ends and
 * LocalPointerTracker provides a tracker, closing waits on tracked pointer moves tested against
 * the convex hull of the trigger and popup window bounds. That lets the pointer cross the gap
 * between the two; without a tracker, the popup closes after hideDelayMs.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Defaults to null, so a hover popover with no provider above it closes on a fixed delay instead
 * of following pointer moves.
 */
val LocalPointerTracker = staticCompositionLocalOf { defaultPointerTracker() }

private fun defaultPointerTracker(): SidebarScrollOffsetState? {
    return null
}

/**
 * Defaults to null, so hover popovers with no provider open without claiming a key.
 */
val LocalSidebarGroup = staticCompositionLocalOf { defaultSidebarGroup() }

private fun defaultSidebarGroup(): SidebarSelectionState? {
    return null
}

/**
 * The pointerInput block is keyed on the tracker, so passing a different tracker instance cancels
 * the old loop and starts a new one.
 */
fun Modifier.trackPointer(tracker: SidebarScrollOffsetState): Modifier {
    return this.pointerInput(tracker) {
        awaitPointerEventScope {
            pointerEventLoop(tracker)
        }
    }
}

// True if the point lies in either rect or in the convex hull spanning both of them.
fun isPointInRectHull(point: Offset, triggerBounds: Rect?, popoverBounds: Rect?): Boolean {
    // A missing bound means that element has not been laid out yet, so no hull exists and the
    // answer is false.
    if (triggerBounds == null || popoverBounds == null) return false
    if (triggerBounds.contains(point) || popoverBounds.contains(point)) return true

    // Example: with the trigger at (0,0)-(100,40) and the popover at (108,0)-(300,200), the point
    // (104,20) is in neither rect but is inside the hull of the eight corners.
    val hull = convexHull(
        rectCorners(triggerBounds) + rectCorners(popoverBounds)
    )

    return isPointInPolygon(point, hull)
}

private fun rectCorners(rect: Rect): List<Offset> = listOf(
    Offset(rect.left, rect.top),
    Offset(rect.right, rect.top),
    Offset(rect.right, rect.bottom),
    Offset(rect.left, rect.bottom),
)

/**
 * The sign tells which side of the line origin→a the point b lies on, and zero means the three
 * points are collinear.
 */
private fun crossProduct(origin: Offset, a: Offset, b: Offset): Float =
    (a.x - origin.x) * (b.y - origin.y) - (a.y - origin.y) * (b.x - origin.x)

private fun isPointInPolygon(point: Offset, polygon: List<Offset>): Boolean {
    // A hull with fewer than three points has no area, so nothing counts as inside.
    if (polygon.size < 3) return false
    var hasPositive = false
    var hasNegative = false
    for (i in polygon.indices) {
        // For a convex polygon in either winding, an inside point gives cross products of one sign
        // for every edge, and a zero (a point on an edge) is allowed.
        val cross = crossProduct(polygon[i], polygon[(i + 1) % polygon.size], point)
        if (cross > 0f) hasPositive = true
        if (cross < 0f) hasNegative = true
        // Mixed signs mean the point is outside at least one edge, so the loop can stop early.
        if (hasPositive && hasNegative) return false
    }
    return true
}

/**
 * Builds the hull with the monotone chain method: sort the points by x then y, then build a lower
 * chain and an upper chain.
 */
private fun convexHull(points: List<Offset>): List<Offset> {
    val sorted = points
        .distinct()
        .sortedWith(compareBy({ it.x }, { it.y }))
    // Two or fewer distinct points cannot form a polygon and are returned as they are, which
    // isPointInPolygon then rejects.
    if (sorted.size <= 2) return sorted

    val lower = mutableListOf<Offset>()
    for (p in sorted) {
        // Pops the last point while it does not make a strict turn, which also removes collinear
        // points from the hull.
        while (lower.size >= 2 && crossProduct(lower[lower.size - 2], lower[lower.size - 1], p) <= 0f) {
            lower.removeAt(lower.size - 1)
        }
        lower.add(p)
    }
    val upper = mutableListOf<Offset>()
    for (p in sorted.reversed()) {
        while (upper.size >= 2 && crossProduct(upper[upper.size - 2], upper[upper.size - 1], p) <= 0f) {
            upper.removeAt(upper.size - 1)
        }
        upper.add(p)
    }
    // Each chain ends on the point the other chain starts from, so dropping one end of each avoids
    // duplicate vertices.
    return lower.dropLast(1) + upper.dropLast(1)
}

private fun isPointerNearPopover(
    hoverLock: MutableState<Boolean>,
    triggerBounds: MutableState<Rect?>,
    popoverBounds: MutableState<Rect?>,
    offset: Offset,
): Boolean {
    // Once hoverLock is set, the hull no longer keeps the popover open, and an unspecified pointer
    // position never counts as near.
    if (hoverLock.value || !offset.isSpecified) return false
    return isPointInRectHull(offset, triggerBounds.value, popoverBounds.value)
}

@Composable
fun SidebarHoverPopover(
    key: String,
    content: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    showDelayMs: Long = 240,
    hideDelayMs: Long = 120,
    offset: Dp = TangleDesignSystem.spacing.popoverGap,
    popover: @Composable (open: Boolean, onOpen: () -> Unit) -> Unit,
) {
    val density = LocalDensity.current
    // Rounded to whole pixels so that the remembered position provider below is rebuilt only when
    // the pixel gap changes.
    val offsetPx = with(density) { offset.roundToPx() }
    val triggerSource = remember { MutableInteractionSource() }
    val popoverSource = remember { MutableInteractionSource() }
    val hovered by triggerSource.collectIsHoveredAsState()
    val popoverHovered by popoverSource.collectIsHoveredAsState()
    var open by remember { mutableStateOf(false) }
    val hoverLock = remember { mutableStateOf(false) }
    val triggerBounds = remember { mutableStateOf<Rect?>(null) }
    val popoverBounds = remember { mutableStateOf<Rect?>(null) }
    val pointerTracker = LocalPointerTracker.current
    val group = LocalSidebarGroup.current
    val groupSelectedId = group?.selectedId

    // Only sets the lock; it is cleared in the next effect once the popover closes, so it lasts
    // from the first popover hover until close.
    LaunchedEffect(popoverHovered) {
        if (popoverHovered) {
            hoverLock.value = true
        }
    }

    LaunchedEffect(open) {
        if (!open) {
            hoverLock.value = false
        }
    }

    // Also runs when the key changes, so the group never keeps holding a key that this popover no
    // longer uses.
    DisposableEffect(key) {
        onDispose {
            group?.release(key)
        }
    }

    // Any change in these keys cancels a running close loop and decides again, for example when
    // hover returns or the group's selection moves.
    LaunchedEffect(hovered, popoverHovered, open, groupSelectedId) {
        when {
            hovered || popoverHovered -> {
                // With a group, the popover opens only if claim(key) returns true; without one,
                // hover alone opens it.
                if (group == null || group.claim(key)) {
                    open = true
                }
            }

            // Already closed, so there is nothing to wait for.
            !open -> Unit

            pointerTracker == null -> {
                delay(hideDelayMs)
                open = false
                group?.release(key)
            }

            else -> {
                // Stays open while the pointer keeps moving inside the hull of trigger and popover;
                // closes once no qualifying pointer move arrives before the timeout.
                while (true) {
                    val keep = isPointerNearPopover(
                        hoverLock = hoverLock,
                        triggerBounds = triggerBounds,
                        popoverBounds = popoverBounds,
                        offset = pointerTracker.scrollOffset,
                    )
                    // With the defaults, a pointer inside the hull waits up to 240 ms for its next
                    // move, and a pointer outside it waits 120 ms.
                    val delayMs = if (keep) showDelayMs else hideDelayMs
                    val next = withTimeoutOrNull(delayMs) {
                        // drop(1) skips the current position that snapshotFlow emits at once, so
                        // only a new pointer position can satisfy the wait.
                        snapshotFlow { pointerTracker.scrollOffset }
                            .drop(1)
                            .first { offset ->
                                isPointerNearPopover(
                                    hoverLock = hoverLock,
                                    triggerBounds = triggerBounds,
                                    popoverBounds = popoverBounds,
                                    offset = offset,
                                ) || keep
                            }
                    }
                    // A timeout closes the popover and releases the key; a qualifying move instead
                    // loops again and recomputes keep from the new position.
                    if (next == null) {
                        open = false
                        group?.release(key)
                        break
                    }
                }
            }
        }
    }

    val popupPositionProvider = remember(offsetPx) {
        SidebarPopoverPositionProvider(offsetPx)
    }

    // Handed to the popover slot so the trigger content can open the popup under the same claim
    // rule as hover.
    val onOpen: () -> Unit = {
        if (group == null || group.claim(key)) {
            open = true
        }
    }

    // The trigger box reports hover to triggerSource and stores its window bounds for the hull
    // test.
    Box(
        modifier = modifier
            .hoverable(triggerSource)
            .onGloballyPositioned { triggerBounds.value = it.boundsInWindow() },
    ) {
        // The slot is always composed and receives the current open state, whether or not the
        // popup is shown.
        popover(open, onOpen)
        if (open) {
            // Not focusable, so showing the popup on hover does not take focus from the sidebar.
            Popup(
                popupPositionProvider = popupPositionProvider,
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = false),
            ) {
                // Hovering this box sets popoverHovered, which keeps the popover open and starts
                // the hover lock; its window bounds feed the hull test.
                Box(
                    modifier = Modifier
                        .hoverable(popoverSource)
                        .onGloballyPositioned { popoverBounds.value = it.boundsInWindow() },
                ) {
                    content()
                }
            }
        }
    }
}

/**
 * The caller owns the open state and must clear it in onDismiss, which the Popup calls when it
 * asks to be dismissed.
 */
@Composable
fun SidebarClickPopover(
    open: Boolean,
    onDismiss: () -> Unit,
    popoverContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    offset: Dp = TangleDesignSystem.spacing.popoverGap,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val offsetPx = with(density) { offset.roundToPx() }
    val popupPositionProvider = remember(offsetPx) {
        SidebarPopoverPositionProvider(offsetPx)
    }

    Box(modifier = modifier) {
        content()
        if (open) {
            // Focusable, unlike the hover popover, so the open popup can take key input such as a
            // back press that leads to onDismiss.
            Popup(
                popupPositionProvider = popupPositionProvider,
                onDismissRequest = onDismiss,
                properties = PopupProperties(focusable = true),
            ) {
                popoverContent()
            }
        }
    }
}

package com.velnoro.playlist.ui.dnd

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

private val HotZoneHeight = 48.dp
private val EdgeGap = 48.dp
private val FastZoneStart = 240.dp
private val MaxEdgeScroll = 4800.dp

/**
 * Edge auto-scroll while dragging: each frame of an active drag, the value computed by
 * [EdgeAutoScroller] is passed to [onScroll] whenever it is non-zero.
 */
@Composable
fun rememberDragEdgeAutoScroll(
    dragRect: Rect?,
    dragEnabled: Boolean,
    onScroll: suspend (delta: Float) -> Unit,
    isDragActive: () -> Boolean = { DragState.isActive },
) {
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current

    // Keep the most recent values available without restarting the long-running effect.
    val rectState = rememberUpdatedState(dragRect)
    val onScrollState = rememberUpdatedState(onScroll)
    val dragGestureActiveState = rememberUpdatedState(dragEnabled)
    val isDragActiveState = rememberUpdatedState(isDragActive)

    // LaunchedEffect keyed on density so it only restarts if the screen density changes.
    LaunchedEffect(density) {
        // The dp limits are turned into pixels once per density; a density change restarts the
        // effect and rebuilds the scroller.
        val hotZonePx = with(density) { HotZoneHeight.toPx() }
        val edgeGapPx = with(density) { EdgeGap.toPx() }
        val fastZoneStartPx = with(density) { FastZoneStart.toPx() }
        val maxEdgeScrollPx = with(density) { MaxEdgeScroll.toPx() }
        val autoScroller = EdgeAutoScroller(
            edgeZonePx = hotZonePx,
            overshootPx = edgeGapPx,
            startSpeedPxPerSecond = fastZoneStartPx,
            maxSpeedPxPerSecond = maxEdgeScrollPx,
            rampDurationNanos = 2_000_000_000L,
            boostDelayNanos = 5_000_000_000L,
            boostRampNanos = 1_500_000_000L,
            boostMultiplier = 3f,
        )
        // Run until cancelled by the compose framework (when this composable leaves composition).
        while (true) {
            // Each drag frame waits for the next frame before reading the rect and start offset,
            // so the values match the frame time passed to computeScrollSpeed.
            if (dragGestureActiveState.value && isDragActiveState.value()) {
                val frameTimeNanos = withFrameNanos { it }
                val rect = rectState.value
                val pos = DragState.startOffset
                val scrollDirection = if (rect != null && pos != null) {
                    val currentVisibleHeight = windowInfo.containerSize.height
                    autoScroller.computeScrollSpeed(
                        pos.packedValue,
                        rect,
                        frameTimeNanos,
                        force = !isDropTarget(pos),
                        maxOffsetPx = currentVisibleHeight.toFloat(),
                    )
                } else {
                    // With no rect or no start offset there is nothing to measure against, so the
                    // scroller's timing state is cleared and this frame scrolls by zero.
                    autoScroller.reset()
                    0f
                }
                // Scrolling is applied only when the computed value is non-zero; otherwise the
                // loop waits 16 ms, which is about one frame at 60 Hz, instead of spinning.
                if (scrollDirection != 0f) {
                    onScrollState.value(scrollDirection)
                } else {
                    // Nothing to scroll this frame; wait briefly before checking again.
                    delay(16)
                }
            } else {
                // Timing state is cleared whenever the drag stops, so the next drag starts its
                // grace periods from scratch.
                autoScroller.reset()
                // Suspend until a drag becomes active instead of polling every frame.
                snapshotFlow { dragGestureActiveState.value && isDragActiveState.value() }.first { it }
            }
        }
    }
}

/**
 * This is true only for an active drag that carries at least one track id.
 */
fun isTrackDragInProgress(): Boolean = DragState.isActive && DragState.trackIds.isNotEmpty()

/**
 * A position over a registered drop target or bounds key counts as a drop target, and scrolling is
 * then suppressed so the list stays still while hovering.
 */
private fun isDropTarget(offset: Offset): Boolean =
    DropTargetRegistry.findTargetAt(offset) != null || DragBoundsRegistry.findKeyAt(offset) != null

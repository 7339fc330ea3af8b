/*
 * Lets the user drag a vertical scrollbar that drives a ScrollState. A press on the track is
 * consumed, and a press off the thumb first jumps the scroll to the pointer. Each drag move then
 * shifts the scroll in proportion to the pointer's vertical movement. Geometry is rebuilt on the
 * press and on every move from the current size and scroll value. dragging is true only for the
 * drag's length.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

class ScrollDragGestureHandler(
    private val minThumbSize: Dp,
    private val maxThumbSize: Dp,
    private val scrollState: ScrollState,
    private val enabled: State<Boolean>,
    private val dragging: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val dims = TangleDimensions.default
        val trackStartInsetPx = dims.fourthDimension.toPx()
        val trackEndInsetPx = dims.thirdDimension.toPx()
        val minThumbPx = minThumbSize.toPx()
        val maxThumbPx = maxThumbSize.toPx()

        awaitEachGesture {
            // The Initial pass sees the down before descendants do, so the scrollbar claims it
            // first.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val geometry = scrollbarGeometry(
                trackWidthPx = size.width,
                trackHeightPx = size.height,
                maxScrollValue = scrollState.maxValue,
                scrollValue = scrollState.value,
                trackStartInsetPx = trackStartInsetPx,
                trackEndInsetPx = trackEndInsetPx,
                minThumbSizePx = minThumbPx,
                maxThumbSizePx = maxThumbPx
            )

            // Presses are ignored without being consumed when the scrollbar is disabled, has no
            // geometry, or fall off the track.
            if (!enabled.value || geometry == null || !geometry.isOnTrack(down.position)) return@awaitEachGesture

            down.consume()

            if (!geometry.isOnThumb(down.position)) {
                scrollToPointer(scrollState, geometry, down.position.y)
            }

            dragging.value = true
            try {
                drag(down.id) { change ->
                    handleScrollDrag(scrollState, minThumbSize, maxThumbSize, change)
                }
            } finally {
                dragging.value = false
            }
        }
    }

    /**
     * Geometry is rebuilt on every move because maxValue and the scroll value can change while
     * dragging.
     */
    private fun AwaitPointerEventScope.handleScrollDrag(
        scrollState: ScrollState,
        minThumbSize: Dp,
        maxThumbSize: Dp,
        change: PointerInputChange
    ) {
        val dims = TangleDimensions.default
        val geometry = scrollbarGeometry(
            trackWidthPx = size.width,
            trackHeightPx = size.height,
            maxScrollValue = scrollState.maxValue,
            scrollValue = scrollState.value,
            trackStartInsetPx = dims.fourthDimension.toPx(),
            trackEndInsetPx = dims.thirdDimension.toPx(),
            minThumbSizePx = minThumbSize.toPx(),
            maxThumbSizePx = maxThumbSize.toPx()
        ) ?: return
        // With no thumb travel there is nothing to map, and the division below would divide by
        // zero.
        if (geometry.maxThumbOffsetPx <= 0f) return
        change.consume()
        // Pointer movement is scaled from thumb travel to scroll range: with 200px of travel and
        // maxValue 1000, a 10px move gives a delta of 50.
        val delta = (change.position.y - change.previousPosition.y) /
                geometry.maxThumbOffsetPx * scrollState.maxValue
        // The delta is applied at once, without animation, and ScrollState clamps it to its own
        // bounds.
        scrollState.dispatchRawDelta(delta)
    }
}

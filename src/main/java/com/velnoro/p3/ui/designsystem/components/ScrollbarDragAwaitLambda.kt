/*
 * Lets a pointer drag the scrollbar thumb horizontally and turns that movement into scrolling on a
 * ScrollState. runSuspend handles one gesture. It checks the press against geometry from
 * DragHelpers and hands an off-thumb press to dragThumb. It then raises the dragging flag and
 * passes each move to handleDrag, which rebuilds the geometry and dispatches the scaled delta. The
 * flag is lowered in a finally block, so it ends false however the gesture stops.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

private fun handleDrag(
    scope: AwaitPointerEventScope,
    scrollState: ScrollState,
    change: PointerInputChange,
) {
    val metrics = DragHelpers.createGeometry(
        widthPx = scope.size.width,
        heightPx = scope.size.height,
        maxScroll = scrollState.maxValue,
        currentScroll = scrollState.value,
        fourthPx = scope.toPx(TangleDimensions.ScrollbarSpacing.fourthDimension),
        thirdPx = scope.toPx(TangleDimensions.ScrollbarSpacing.thirdDimension),
        secondPx = scope.toPx(TangleDimensions.ScrollbarSpacing.secondDimension),
        firstPx = scope.toPx(TangleDimensions.ScrollbarSpacing.firstDimension),
    ) ?: return
    // With no room for the thumb to travel, there is nothing to map, and the division below would
    // have a zero or negative divisor.
    if (metrics.maxThumbOffsetPx <= 0f) return
    change.consume()
    val deltaPx = change.position.x - change.previousPosition.x
    // Thumb travel maps linearly onto the scroll range: with maxThumbOffsetPx 200 and maxValue
    // 1000, a 10 px move dispatches 50.
    val deltaValue = (deltaPx / metrics.maxThumbOffsetPx) * scrollState.maxValue
    scrollState.dispatchRawDelta(deltaValue)
}

internal suspend fun AwaitPointerEventScope.runSuspend(
    scrollState: ScrollState,
    draggingState: MutableState<Boolean>,
    enabledState: State<Boolean>,
    fourthPx: Float,
    thirdPx: Float,
    secondPx: Float,
    firstPx: Float,
) {
    // The Initial pass and requireUnconsumed = false let the scrollbar see the press before its
    // children do, even if it was already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val metrics = DragHelpers.createGeometry(
        widthPx = size.width,
        heightPx = size.height,
        maxScroll = scrollState.maxValue,
        currentScroll = scrollState.value,
        fourthPx = fourthPx,
        thirdPx = thirdPx,
        secondPx = secondPx,
        firstPx = firstPx,
    )
    // A disabled scrollbar, missing geometry or a press off the track ends the gesture without
    // consuming anything.
    if (!DragHelpers.readFlag(enabledState) || metrics == null || !metrics.hitsTrack(down.position)) return
    down.consume()
    if (!metrics.hitsThumb(down.position)) {
        DragHelpers.dragThumb(scrollState, metrics, down.position.x)
    }
    DragHelpers.setFlag(draggingState, true)
    try {
        // Runs handleDrag for each move of this pointer until the gesture ends; geometry is
        // rebuilt on every move because the scroll value and size can change meanwhile.
        drag(down.id) { change -> handleDrag(this, scrollState, change) }
    } finally {
        DragHelpers.setFlag(draggingState, false)
    }
}

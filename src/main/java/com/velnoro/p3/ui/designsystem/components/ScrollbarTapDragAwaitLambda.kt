/*
 * A compact variant of the scrollbar drag that builds its geometry with createCompactGeometry from
 * three spacing values and reports dragging through a callback instead of a state. runTapSuspend
 * waits for a press and ignores it unless it lands on the track. It hands off-thumb presses to
 * dragThumb, then forwards each move to handleTapDrag until the gesture ends. It has no enabled
 * check.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

private fun handleTapDrag(
    scope: AwaitPointerEventScope,
    scrollState: ScrollState,
    fourthPx: Float,
    thirdPx: Float,
    secondPx: Float,
    change: PointerInputChange,
) {
    val metrics = DragHelpers.createCompactGeometry(
        widthPx = scope.size.width,
        maxScroll = scrollState.maxValue,
        currentScroll = scrollState.value,
        fourthPx = fourthPx,
        thirdPx = thirdPx,
        secondPx = secondPx,
        heightPx = scope.size.height,
    ) ?: return
    if (metrics.maxThumbOffsetPx <= 0f) return
    change.consume()
    val deltaPx = change.position.x - change.previousPosition.x
    // This is the same linear mapping as the wide scrollbar: a 5 px move with 100 px of travel and
    // a maxValue of 400 scrolls 20.
    val deltaValue = (deltaPx / metrics.maxThumbOffsetPx) * scrollState.maxValue
    scrollState.dispatchRawDelta(deltaValue)
}

internal suspend fun AwaitPointerEventScope.runTapSuspend(
    scrollState: ScrollState,
    fourthPx: Float,
    thirdPx: Float,
    secondPx: Float,
    onDraggingChange: (Boolean) -> Unit,
) {
    // Uses the default pass, and requireUnconsumed = false still accepts a press that another
    // handler has consumed.
    val down = awaitFirstDown(requireUnconsumed = false)
    val metrics = DragHelpers.createCompactGeometry(
        widthPx = size.width,
        maxScroll = scrollState.maxValue,
        currentScroll = scrollState.value,
        fourthPx = fourthPx,
        thirdPx = thirdPx,
        secondPx = secondPx,
        heightPx = size.height,
    ) ?: return
    // A press outside the track returns without consuming, so other handlers still receive it.
    if (!metrics.hitsTrack(down.position)) return
    down.consume()
    if (!metrics.hitsThumb(down.position)) {
        DragHelpers.dragThumb(scrollState, metrics, down.position.x)
    }
    onDraggingChange(true)
    try {
        drag(down.id) { change -> handleTapDrag(this, scrollState, fourthPx, thirdPx, secondPx, change) }
    } finally {
        // Runs even on cancellation, so every true sent to the callback is followed by a false.
        onDraggingChange(false)
    }
}

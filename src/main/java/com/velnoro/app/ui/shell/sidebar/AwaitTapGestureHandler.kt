package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates

// Clears focus when a press lands outside [bounds]. Uses PointerEventPass.Initial so the
// handler sees the press before children can consume it.
//
// [bounds] and [coordinates] are read again on every gesture.
internal class AwaitTapGestureHandler(
    private val bounds: MutableState<Rect?>,
    private val focusManager: FocusManager,
    private val coordinates: MutableState<LayoutCoordinates?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false still sees presses that a child has already consumed, so a
            // tap on a button outside the bounds still clears focus.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Before bounds or coordinates are known, the gesture is ignored without clearing
            // focus.
            val currentBounds = bounds.value ?: return@awaitEachGesture
            val layoutCoordinates = coordinates.value ?: return@awaitEachGesture
            // The press position is local to this layout, so it is turned into window space to
            // match the coordinate space of the bounds.
            val positionInWindow = layoutCoordinates.localToWindow(down.position)
            if (!currentBounds.contains(positionInWindow)) {
                focusManager.clearFocus()
            }
            // Do not consume — allow child click handlers to also fire.
        }
    }
}

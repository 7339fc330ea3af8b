/*
 * Installs the horizontal scrollbar drag as pointer input, handing each gesture on the element to
 * runSuspend with the shared scroll, enabled and dragging states.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Handles pointer input for the custom scrollbar drag interactions. */
internal class ScrollbarDragHandler(
    private val scrollState: ScrollState,
    private val enabledState: State<Boolean>,
    private val draggingState: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The spacing dimensions are converted to pixels once each time this input block starts,
        // not once per gesture.
        val fourthPx = toPx(TangleDimensions.ScrollbarSpacing.fourthDimension)
        val thirdPx = toPx(TangleDimensions.ScrollbarSpacing.thirdDimension)
        val secondPx = toPx(TangleDimensions.ScrollbarSpacing.secondDimension)
        val firstPx = toPx(TangleDimensions.ScrollbarSpacing.firstDimension)

        // Restarts runSuspend after every gesture, including those it ignores by returning early.
        awaitEachGesture {
            runSuspend(scrollState, draggingState, enabledState, fourthPx, thirdPx, secondPx, firstPx)
        }
    }
}

/*
 * Installs the compact scrollbar's pointer input, running runTapSuspend once per gesture with the
 * scroll state and the dragging callback.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Handles pointer interactions for tap and drag gestures on the scrollbar. */
internal class ScrollbarTapHandler(
    private val scrollState: ScrollState,
    private val onDraggingChange: (Boolean) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The pixel spacings are computed once when the input block starts and reused by every
        // gesture.
        val fourthPx = toPx(TangleDimensions.ScrollbarSpacing.fourthDimension)
        val thirdPx = toPx(TangleDimensions.ScrollbarSpacing.thirdDimension)
        val secondPx = toPx(TangleDimensions.ScrollbarSpacing.secondDimension)

        // awaitEachGesture waits for all pointers to lift before the next runTapSuspend begins.
        awaitEachGesture {
            runTapSuspend(scrollState, fourthPx, thirdPx, secondPx, onDraggingChange)
        }
    }
}

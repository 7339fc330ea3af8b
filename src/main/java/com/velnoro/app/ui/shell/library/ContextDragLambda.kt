/*
 * Runs an endless pointer-event loop that, on each secondary-button press, adds the offset held in
 * state to the press position and passes the rounded result to onDrag. Since the loop never
 * breaks, it ends only when its coroutine is cancelled.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class ContextDragLambda(
    private val onDrag: (IntOffset) -> Unit,
    private val state: MutableState<Offset>,
) {
    suspend fun AwaitPointerEventScope.invokeWithScope() {
        while (true) {
            val event = awaitPointerEvent()
            // A secondary-button press reports its position, shifted by the
            // stored start offset, to onDrag.
            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                // A press event with no changes is skipped rather than failing.
                val change = event.changes.firstOrNull() ?: continue
                val dragAmount = change.position
                // Consuming marks this press as handled for other pointer handlers.
                change.consume()
                // Example: state (10.4, 5.0) plus position (3.3, 2.6) gives IntOffset(14, 8).
                onDrag(IntOffset(
                    (state.value.x + dragAmount.x).roundToInt(),
                    (state.value.y + dragAmount.y).roundToInt(),
                ))
            }
        }
    }
}

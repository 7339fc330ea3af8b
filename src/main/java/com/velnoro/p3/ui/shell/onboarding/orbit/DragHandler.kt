/*
 * Turns Compose drag detection into three callbacks. The dragging flag goes true when a drag
 * starts and false when it ends or is cancelled, and onDragFinished follows it in both cases. Each
 * move consumes its pointer change and passes the step offset on.
 */
package com.velnoro.p3.ui.shell.onboarding.orbit

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragHandler(
    private val onDraggingChange: (Boolean) -> Unit,
    private val onDragFinished: () -> Unit,
    private val onOffsetChange: (Offset) -> Unit
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Each onOffsetChange call gets only the movement since the previous event, not the total
        // since the drag began, so callers must add the steps up themselves.
        detectDragGestures(
            onDragStart = {
                onDraggingChange(true)
            },
            onDragEnd = {
                onDraggingChange(false)
                onDragFinished()
            },
            onDragCancel = {
                onDraggingChange(false)
                onDragFinished()
            },
            onDrag = { change, dragAmount ->
                change.consume()
                onOffsetChange(dragAmount)
            }
        )
    }
}

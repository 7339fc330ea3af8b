/*
 * Turns a horizontal press-and-drag into seek fractions, reporting the press point and each move,
 * then signalling the end.
 */
package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.ranges.coerceIn

internal class SeekDragGestureHandler(
    private val onDragEnd: () -> Unit,
    private val onDragFraction: (Float) -> Unit,
) {
    suspend fun AwaitPointerEventScope.run() {
        val down = awaitFirstDown()
        // Reports the horizontal position as a fraction of the width, clamped to 0..1.
        val report: (Float) -> Unit = { x ->
            onDragFraction((x / size.width).coerceIn(0f, 1f))
        }
        // The press point is reported too, so a tap still seeks, e.g. x 90 on width 360 gives
        // 0.25.
        report(down.position.x)
        drag(down.id) { change ->
            report(change.position.x)
            change.consume()
        }
        // Runs once drag returns, whether the pointer lifted or the drag was cancelled.
        onDragEnd()
    }
}

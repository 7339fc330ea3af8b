package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round

/**
 * Awaits secondary pointer presses on the Final pass, consumes each one that is not yet
 * consumed and reports its position, rounded, to [onOffset].
 */
internal suspend fun AwaitPointerEventScope.awaitSecondaryPressOffsets(
    onOffset: (IntOffset) -> Unit,
) {
    // Runs until the pointer input coroutine is cancelled; each loop iteration handles exactly one
    // pointer event.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Final)
        // Only the first change is inspected, so with several pointers down the others are never
        // checked or consumed.
        val change = event.changes.firstOrNull() ?: continue
        if (event.type != PointerEventType.Press || !event.buttons.isSecondaryPressed) continue
        // Final pass runs after children, so a press a child already consumed is left alone and
        // not reported.
        if (change.isConsumed) continue
        change.consume()
        onOffset(change.position.round())
    }
}

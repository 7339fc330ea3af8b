package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp

/**
 * Pointer handler for an open menu. If the time since the session opened passes the short-tap check,
 * it only waits until every pointer is lifted. Otherwise it follows the first pointer and closes the
 * menu when that pointer lifts or drags down by more than 24dp.
 */
internal class TapDismissLambda(private val session: MenuSession, private val menu: ContextMenuState) {

    suspend fun AwaitPointerEventScope.runSuspend() {
        // Accepts an already consumed down so the gesture that opened the menu can still be
        // followed.
        val down = awaitFirstDown(requireUnconsumed = false)

        // Elapsed time is taken at the first down, so a slow press after opening counts as a long
        // one.
        val isTap = shouldTriggerLongPress(session.openedAt.elapsedNow().inWholeMilliseconds)
        if (isTap) {
            // Wait until all pointers are released without closing the menu.
            var currentEvent = awaitPointerEvent()
            // Swallows the rest of this gesture so lifting the finger does not close the menu.
            while (currentEvent.changes.any { it.pressed }) {
                currentEvent = awaitPointerEvent()
            }
            return
        }

        val slop = 24.dp.toPx()
        while (true) {
            val event = awaitPointerEvent()
            // If the tracked pointer leaves the event, the handler returns without closing.
            val change = event.changes.firstOrNull { it.id == down.id } ?: return
            if (!change.pressed) break // finger lifted → close
            // Only downward movement counts; for example at 2.5 density the slop is 60px, so 61px
            // down closes.
            if (change.position.y - down.position.y > slop) {
                // Consuming the move keeps other handlers from also treating it as a drag.
                change.consume() // dragged down past the slop → close
                break
            }
        }
        menu.closeCurrent()
    }
}

/*
 * Watches pointer events in an endless loop and calls onPress once for each press event during
 * which the middle button is held.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isTertiaryPressed

internal class TertiaryPressAwaiter(private val onPress: () -> Unit) {
    // Middle-button presses are consumed in the initial pass so children never see them.
    suspend fun AwaitPointerEventScope.runWith() {
        // The loop never returns by itself; it ends only when the enclosing pointer-input
        // coroutine is cancelled.
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Moves, releases and presses without the middle button pass through unconsumed.
            if (event.type == PointerEventType.Press && event.buttons.isTertiaryPressed) {
                event.changes.forEach { it.consume() }
                onPress()
            }
        }
    }
}

/*
 * Watches pointer events on one inbox row and turns presses into row-click calls, passing the
 * keyboard modifiers as flags. Only press events are acted on; moves and releases are skipped. A
 * secondary press clicks the row with no modifiers, but only when no menu is open, and records
 * where the press happened in shared state.
 */
package com.velnoro.app.ui.shell.inbox

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round

private class PointerPressHandler(
    private val menuOpen: Boolean,
    private val actions: InboxActions,
    private val row: InboxRowModel,
    private val offset: MutableState<IntOffset>,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        // The loop has no exit of its own; it ends only when the enclosing coroutine is cancelled,
        // and each pass suspends until the next event arrives.
        while (true) {
            val event = awaitPointerEvent()
            if (event.type != PointerEventType.Press) continue
            // Secondary is tested first, so a press with both buttons down counts as secondary
            // only.
            when {
                // A secondary press also stores the press position in [offset].
                event.buttons.isSecondaryPressed -> {
                    // menuOpen is fixed when the handler is built, so this reads the value from
                    // that moment.
                    if (!menuOpen) actions.onRowClick(row.id, false, false)
                    offset.value = event.changes.first().position.round()
                }
                // Shift sets the second flag; Meta or Ctrl, either one, sets the third.
                event.buttons.isPrimaryPressed -> actions.onRowClick(
                    row.id,
                    event.keyboardModifiers.isShiftPressed,
                    event.keyboardModifiers.isMetaPressed ||
                        event.keyboardModifiers.isCtrlPressed,
                )
            }
        }
    }
}

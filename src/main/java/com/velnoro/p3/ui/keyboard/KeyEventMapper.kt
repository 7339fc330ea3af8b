/*
 * Converts a Compose KeyEvent into a KeyPress snapshot of the key, whether it is a key-down, and
 * the four modifier states, so KeyBindings can match presses without handling Compose event types.
 */
package com.velnoro.p3.ui.keyboard

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

object KeyEventMapper {
    fun toKeyPress(event: KeyEvent): KeyPress =
        KeyPress(
            key = event.key,
            isKeyDown = event.type == KeyEventType.KeyDown,
            shift = event.isShiftPressed,
            ctrl = event.isCtrlPressed,
            meta = event.isMetaPressed,
            alt = event.isAltPressed
        )
}

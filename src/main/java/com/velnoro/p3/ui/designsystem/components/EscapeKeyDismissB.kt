/*
 * Acts on Escape only at KeyUp, so one press dismisses once: onDismiss runs and true marks the
 * event handled, while all other key events return false, unhandled.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EscapeKeyDismissB(private val onDismiss: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyUp && event.key == Key.Escape) {
            onDismiss()
            return true
        }
        return false
    }
}

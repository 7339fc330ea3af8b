/*
 * Wraps a modifier with a preview key handler that turns each key event into an intent bound in
 * the given scope and passes it to the callback.
 */
package com.velnoro.p3.ui.keyboard

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent

fun Modifier.onPreviewKey(
    scope: KeyScope,
    isEnabled: Boolean = true,
    onIntent: (KeyIntent) -> Boolean,
): Modifier =
    if (!isEnabled) {
        this
    } else {
        this.onPreviewKeyEvent { keyEvent ->
            val keyPress = KeyEventMapper.toKeyPress(keyEvent)
            val intent = KeyBindings.findIntent(keyPress, scope)
            if (intent != null) {
                onIntent(intent)
            } else {
                // Unbound keys return false, so the event reaches other handlers.
                false
            }
        }
    }

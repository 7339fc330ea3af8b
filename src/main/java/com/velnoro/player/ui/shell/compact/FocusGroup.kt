/*
 * Builds a modifier that, while enabled, shuts a subtree off from accessibility, focus traversal
 * and touch. When disabled, it returns the given modifier untouched, so callers can apply it
 * unconditionally.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.focusGroup
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics

// When enabled, hides the content from semantics, refuses focus entry and swallows all pointer events.
fun focusGroup(
    modifier: Modifier,
    enabled: Boolean,
): Modifier {
    if (!enabled) return modifier
    return modifier
        .clearAndSetSemantics {}
        .focusProperties { onEnter = { cancelFocusChange() } }
        .focusGroup()
        .pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass reaches this node before its children, so consuming here
                    // leaves child gestures seeing only consumed changes.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    event.changes.forEach { it.consume() }
                }
            }
        }
}

/*
 * Copies the position of the first pointer change in each event, read on the Initial pass before
 * child elements see it, into tracker.scrollOffset until the coroutine is cancelled.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.pointerEventLoop(
    tracker: SidebarScrollOffsetState,
) {
    while (true) {
        awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull()?.let { change ->
            tracker.scrollOffset = change.position
        }
    }
}

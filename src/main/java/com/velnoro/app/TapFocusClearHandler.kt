package com.velnoro.app

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import com.velnoro.app.settings.SyncIdleMonitor

/**
 * A [PointerInputEventHandler] that, on any pointer-down, clears focus and
 * requests it for [focusRequester]; every pointer event also marks activity
 * on [syncIdleMonitor].
 */
class TapFocusClearHandler(
    private val focusManager: FocusManager,
    private val focusRequester: FocusRequester,
    private val syncIdleMonitor: SyncIdleMonitor,
) : PointerInputEventHandler {
    /**
     * Never returns on its own; it ends only when the pointer input coroutine is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Any down change in the event counts, so a multi-touch press clears focus once.
                if (event.changes.any { it.changedToDown() }) {
                    // Forced clear drops focus even if the focused node would refuse, then hands
                    // it to focusRequester.
                    focusManager.clearFocus(true)
                    focusRequester.requestFocus()
                }
                // Runs for every pointer event, including moves and ups, not just presses.
                syncIdleMonitor.markActivity()
            }
        }
    }
}

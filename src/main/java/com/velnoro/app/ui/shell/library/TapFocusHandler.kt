/*
 * Pointer input handler that requests focus from its FocusRequester on every tap.
 * detectTapGestures suspends and keeps listening while the pointer input stays active.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapFocusHandler(
    private val requester: FocusRequester,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { requester.requestFocus() },
        )
    }
}

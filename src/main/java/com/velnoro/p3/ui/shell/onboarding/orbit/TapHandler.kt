/*
 * Calls the callback once for each completed tap; presses, long presses and double taps do
 * nothing.
 */
package com.velnoro.p3.ui.shell.onboarding.orbit

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapHandler(
    private val onTapCallback: () -> Unit
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = {
                onTapCallback()
            }
        )
    }
}

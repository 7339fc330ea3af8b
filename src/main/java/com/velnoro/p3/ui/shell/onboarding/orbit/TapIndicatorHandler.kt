/*
 * Wraps Compose tap detection: a pressed flag is raised on each press and lowered when it ends,
 * and a completed tap calls onTapCallback.
 */
package com.velnoro.p3.ui.shell.onboarding.orbit

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapIndicatorHandler(
    private val onPressChange: (Boolean) -> Unit,
    private val onTapCallback: () -> Unit
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // The flag is lowered whether the press ends in a release or a cancel, since
        // tryAwaitRelease returns either way; onTap fires only after a release.
        detectTapGestures(
            // Reports the pressed state until the pointer is released or cancelled.
            onPress = {
                onPressChange(true)
                tryAwaitRelease()
                onPressChange(false)
            },
            onTap = {
                onTapCallback()
            }
        )
    }
}

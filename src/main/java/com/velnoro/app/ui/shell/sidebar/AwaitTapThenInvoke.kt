package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * This waits for one press, even one already consumed, seen on the Initial pass, then calls onTap;
 * it never waits for release.
 */
internal class AwaitTapThenInvoke(private val onTap: () -> Unit) {
    // An extension on the pointer scope, as its restricted suspension only allows calls on it.
    suspend fun AwaitPointerEventScope.awaitTap() {
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        onTap()
    }
}

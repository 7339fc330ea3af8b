/*
 * Runs the lifecycle's onLeave callback when the effect is disposed; a null lifecycle does
 * nothing.
 */
package com.velnoro.p3.ui.app

import androidx.compose.runtime.DisposableEffectResult

private class InvokeOnLeaveEffect(
    private val lifecycle: PlayerOverlayContentLifecycle?
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle?.onLeave?.invoke()
    }
}

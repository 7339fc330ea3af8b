/*
 * Clears the pull-refresh controller's pending action when a Compose disposable effect is
 * disposed.
 */
package com.velnoro.p3.ui.shell.host

import com.velnoro.mobile.ui.shell.host.PullRefreshController
import androidx.compose.runtime.DisposableEffectResult

class PendingActionDisposable(private val controller: PullRefreshController?) : DisposableEffectResult {
    override fun dispose() {
        // With a null controller, disposal does nothing.
        controller?.setPendingAction(null)
    }
}

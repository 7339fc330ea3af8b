package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.DisposableEffectResult

/** Clears the host's loading flag when the effect leaves composition. */
class ReportQueueDisposable(private val host: ShellHostState) : DisposableEffectResult {
    /**
     * Always writes false, whatever the last value pushed by [ReportQueueOpen] was.
     */
    override fun dispose() {
        host.updateLoading(false)
    }
}

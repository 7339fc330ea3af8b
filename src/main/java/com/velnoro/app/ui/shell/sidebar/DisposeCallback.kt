package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.DisposableEffectResult

// Runs [callback], if any, when the effect is disposed.
class DisposeCallback(private val callback: (() -> Unit)?) : DisposableEffectResult {
    /**
     * A null callback makes disposal a no-op.
     */
    override fun dispose() {
        callback?.invoke()
    }
}

/*
 * Disposal result that runs the given action when dispose is called.
 */
package com.velnoro.app

import androidx.compose.runtime.DisposableEffectResult

class DisposeRunnerAlt(private val action: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        action()
    }
}

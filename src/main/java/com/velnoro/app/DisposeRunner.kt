/*
 * Compose disposal result that invokes the supplied action whenever dispose is called.
 */
package com.velnoro.app

import androidx.compose.runtime.DisposableEffectResult

class DisposeRunner(private val action: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        action()
    }
}

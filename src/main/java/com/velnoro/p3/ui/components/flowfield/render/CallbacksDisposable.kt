/*
 * Compose effect result that clears the callbacks' listeners on disposal; with null callbacks,
 * disposal does nothing.
 */
package com.velnoro.p3.ui.components.flowfield.render

import androidx.compose.runtime.DisposableEffectResult
import com.velnoro.p3.ui.components.flowfield.FlowFieldCallbacks

class CallbacksDisposable(private val cb: FlowFieldCallbacks?) : DisposableEffectResult {
    override fun dispose() {
        cb?.clearListeners()
    }
}

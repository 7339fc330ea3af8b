/*
 * A Compose disposal result that decrements the given Counter when the effect is disposed; with a
 * null counter it does nothing.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.DisposableEffectResult
import com.velnoro.p3.ui.designsystem.components.Counter

class ComponentDisposable(
    private val counter: Counter?,
) : DisposableEffectResult {
    override fun dispose() {
        counter?.decrement()
    }
}

package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.runtime.DisposableEffectResult
import com.velnoro.p3.ui.designsystem.components.Counter

/** Disposal handler that decrements [counter] when [decrement] is set. */
internal class ItemDisposer(private val decrement: Boolean, private val counter: Counter?) :
    DisposableEffectResult {
    override fun dispose() {
        // Only disposers created with decrement set touch the counter, so one increment pairs with
        // one decrement.
        if (decrement) counter?.decrement()
    }
}

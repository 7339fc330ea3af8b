package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.DisposableEffectResult

/** Reports [itemKey] as inactive through [ResizingHandle.onHoverChange] when disposed. */
private class SelectionDisposer(
    private val handler: ResizingHandle,
    private val itemKey: String,
) : DisposableEffectResult {
    /**
     * Passes false so the key stops counting as active once the effect leaves composition.
     */
    override fun dispose() = handler.onHoverChange(itemKey, false)
}

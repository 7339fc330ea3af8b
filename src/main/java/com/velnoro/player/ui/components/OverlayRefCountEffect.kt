/*
 * On dispose, lowers the state's refCount by one; with a null state nothing happens.
 */
package com.velnoro.player.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class OverlayRefCountEffect(
    private val state: FloatingPlayerState?,
) : DisposableEffectResult {
    override fun dispose() {
        state?.refCount = (state?.refCount ?: 0) - 1
    }
}

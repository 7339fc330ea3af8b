/*
 * Disposal result that detaches this window from the ForegroundFeatureRefresher when the owning
 * Compose effect is disposed.
 */
package com.velnoro.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.awt.ComposeWindow
import com.velnoro.p3.platform.foreground.ForegroundFeatureRefresher

class WindowUnregistrar(
    private val host: ForegroundFeatureRefresher,
    private val window: ComposeWindow,
) : DisposableEffectResult {
    override fun dispose() {
        host.detach(window)
    }
}

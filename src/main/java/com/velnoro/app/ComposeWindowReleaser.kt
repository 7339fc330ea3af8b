/*
 * On disposal, clears the shared active-window slot in WindowHelper.
 */
package com.velnoro.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.awt.ComposeWindow
import com.velnoro.p3.platform.window.WindowHelper

class ComposeWindowReleaser(private val window: ComposeWindow) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves the slot alone if another window has become active since.
        if (WindowHelper.activeWindowProvider.activeWindow === window) {
            WindowHelper.activeWindowProvider.activeWindow = null
        }
    }
}

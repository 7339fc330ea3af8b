/*
 * On disposal, writes the window's width, height and maximized flag to the preferences repository.
 */
package com.velnoro.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.velnoro.p3.domain.PreferencesRepository

class WindowStateSaver(
    private val state: WindowState,
    private val scope: FrameWindowScope,
    private val repository: PreferencesRepository,
) : DisposableEffectResult {
    override fun dispose() {
        val isMaximized = state.placement == WindowPlacement.Maximized
        // Size is written only for a non-maximized window, so a maximized window leaves the stored
        // width and height unchanged. The maximized flag is always written.
        if (!isMaximized) {
            val size = scope.window.size
            repository.setWidth(size.width)
            repository.setHeight(size.height)
        }
        repository.setMaximized(isMaximized)
    }
}

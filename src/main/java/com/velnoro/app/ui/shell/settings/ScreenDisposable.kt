/*
 * Compose effect cleanup that resets the settings view model's selection when disposed.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.DisposableEffectResult

class ScreenDisposable(
    private val viewModel: SettingsViewModel,
) : DisposableEffectResult {
    override fun dispose(): Unit {
        viewModel.resetSelection()
    }
}

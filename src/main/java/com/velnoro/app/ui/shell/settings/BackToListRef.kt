/*
 * Exposes the settings view model's backToList as a no-argument callback.
 */
package com.velnoro.app.ui.shell.settings

internal class BackToListRef(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override operator fun invoke(): Unit {
        return viewModel.backToList()
    }
}

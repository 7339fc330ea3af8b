/*
 * A one-argument function object that forwards the chosen SettingsDestination to select on the
 * captured SettingsViewModel.
 */
package com.velnoro.app.ui.shell.settings

internal class DestinationSelectReference(
    private val viewModel: SettingsViewModel,
) : (SettingsDestination) -> Unit {
    override fun invoke(destination: SettingsDestination) {
        viewModel.select(destination)
    }
}

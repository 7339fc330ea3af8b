/*
 * A no-argument function object that calls onScrolledToBackup on the captured SettingsViewModel.
 */
package com.velnoro.app.ui.shell.settings

internal class ScrolledToBackupReference(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onScrolledToBackup()
    }
}

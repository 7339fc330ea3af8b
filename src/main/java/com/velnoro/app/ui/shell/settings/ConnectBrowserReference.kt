/*
 * A no-argument function object that calls startConnect on the captured BrowserExtensionViewModel.
 */
package com.velnoro.app.ui.shell.settings

internal class ConnectBrowserReference(
    private val viewModel: BrowserExtensionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startConnect()
    }
}

/*
 * Callback that forwards a host string to the session view model's toggleHost.
 */
package com.velnoro.app.ui.shell.settings

internal class ToggleHostRef(
    private val viewModel: BrowserSessionViewModel,
) : (String) -> Unit {
    override operator fun invoke(p1: String): Unit {
        return viewModel.toggleHost(p1)
    }
}

/*
 * A no-argument function object that calls open on the captured BrowserSessionViewModel.
 */
package com.velnoro.app.ui.shell.settings

internal class OpenReference(
    private val viewModel: BrowserSessionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.open()
    }
}

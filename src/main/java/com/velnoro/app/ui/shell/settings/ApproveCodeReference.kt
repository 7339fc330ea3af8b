/*
 * A no-argument function object that calls submitCode on the captured BrowserExtensionViewModel.
 */
package com.velnoro.app.ui.shell.settings

internal class ApproveCodeReference(
    private val viewModel: BrowserExtensionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.submitCode()
    }
}

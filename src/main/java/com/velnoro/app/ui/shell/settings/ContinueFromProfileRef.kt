/*
 * Wraps the session view model's continueFromProfile as a no-argument callback.
 */
package com.velnoro.app.ui.shell.settings

internal class ContinueFromProfileRef(
    private val viewModel: BrowserSessionViewModel,
) : () -> Unit {
    override operator fun invoke(): Unit {
        return viewModel.continueFromProfile()
    }
}

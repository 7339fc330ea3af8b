/*
 * Wraps the view model's back call as a no-argument callback.
 */
package com.velnoro.app.ui.shell.settings

internal class BackRef(
    private val viewModel: BrowserSessionViewModel,
) : () -> Unit {
    override operator fun invoke(): Unit {
        return viewModel.back()
    }
}

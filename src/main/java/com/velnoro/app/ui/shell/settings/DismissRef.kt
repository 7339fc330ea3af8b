/*
 * Exposes the session view model's dismiss as a no-argument callback.
 */
package com.velnoro.app.ui.shell.settings

internal class DismissRef(
    private val viewModel: BrowserSessionViewModel,
) : () -> Unit {
    override operator fun invoke(): Unit {
        return viewModel.dismiss()
    }
}

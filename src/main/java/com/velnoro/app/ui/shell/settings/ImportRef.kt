/*
 * Exposes the session view model's import as a no-argument callback.
 */
package com.velnoro.app.ui.shell.settings

internal class ImportRef(
    private val viewModel: BrowserSessionViewModel,
) : () -> Unit {
    override operator fun invoke(): Unit {
        return viewModel.`import`()
    }
}

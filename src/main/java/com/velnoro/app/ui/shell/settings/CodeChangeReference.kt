/*
 * A one-argument function object that passes each edited code string to onCodeChanged on the
 * captured view model.
 */
package com.velnoro.app.ui.shell.settings

internal class CodeChangeReference(
    private val viewModel: BrowserExtensionViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.onCodeChanged(code)
    }
}

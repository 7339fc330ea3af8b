/*
 * Callback that forwards a profile string to the session view model's selectProfile.
 */
package com.velnoro.app.ui.shell.settings

internal class SelectProfileRef(
    private val viewModel: BrowserSessionViewModel,
) : (String) -> Unit {
    override operator fun invoke(p1: String): Unit {
        return viewModel.selectProfile(p1)
    }
}

/*
 * Callback that passes the expanded flag to the session view model's setExpanded.
 */
package com.velnoro.app.ui.shell.settings

internal class SetExpandedRef(
    private val viewModel: BrowserSessionViewModel,
) : (Boolean) -> Unit {
    override operator fun invoke(p1: Boolean): Unit {
        return viewModel.setExpanded(p1)
    }
}

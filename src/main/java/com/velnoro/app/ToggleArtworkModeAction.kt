/*
 * Exposes toggling artwork mode on the about view model as a callback.
 */
package com.velnoro.app

import com.velnoro.p3.ui.shell.about.AboutViewModel

class ToggleArtworkModeAction(
    private val viewModel: AboutViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleArtworkMode()
    }
}

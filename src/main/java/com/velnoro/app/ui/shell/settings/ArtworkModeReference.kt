/*
 * A no-argument function object that toggles artwork mode on the captured AboutViewModel each time
 * it runs.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.ui.shell.about.AboutViewModel

internal class ArtworkModeReference(
    private val viewModel: AboutViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleArtworkMode()
    }
}

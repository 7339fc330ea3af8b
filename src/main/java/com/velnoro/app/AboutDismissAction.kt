/*
 * Exposes dismissing the about view model as a no-argument callback.
 */
package com.velnoro.app

import com.velnoro.p3.ui.shell.about.AboutViewModel

class AboutDismissAction(
    private val viewModel: AboutViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismiss()
    }
}

/*
 * Function object that forwards each call to the view model's toggleArtworkMode().
 */
package com.velnoro.app

import com.velnoro.p3.ui.shell.about.AboutViewModel

class AboutArtworkToggleRef(private val receiver: AboutViewModel) : () -> Unit {
    override fun invoke() {
        receiver.toggleArtworkMode()
    }
}

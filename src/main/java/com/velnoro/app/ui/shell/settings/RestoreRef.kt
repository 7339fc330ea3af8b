/*
 * Callback that passes the chosen browser-session import step straight to the session view model's
 * restore.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.playback.browsersession.BrowserSessionImportStep

internal class RestoreRef(
    private val viewModel: BrowserSessionViewModel,
) : (BrowserSessionImportStep) -> Unit {
    override operator fun invoke(p1: BrowserSessionImportStep): Unit {
        return viewModel.restore(p1)
    }
}

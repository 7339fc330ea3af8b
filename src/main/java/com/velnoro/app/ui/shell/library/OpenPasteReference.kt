/*
 * Opens the paste-invite flow on the shared playlist dialog view model each time it is invoked.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.playlist.ui.shell.sharedplaylist.SharedPlaylistDialogViewModel

private class OpenPasteReference(
    private val viewModel: SharedPlaylistDialogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openPasteInvite()
    }
}

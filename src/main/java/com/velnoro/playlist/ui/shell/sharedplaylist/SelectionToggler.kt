/*
 * Runs the given action on the item, then reports the copy to the view model: a true flag counts
 * as a collaborator link, false as an invite link.
 */
package com.velnoro.playlist.ui.shell.sharedplaylist

internal class SelectionToggler(
    private val function: suspend (String) -> Unit,
    private val viewModel: SharedPlaylistDialogViewModel,
) {
    suspend operator fun invoke(
        item: String,
        flag: Boolean,
    ) {
        this.function(item)
        if (flag) {
            viewModel.onCollaboratorLinkCopied()
        } else {
            viewModel.onInviteLinkCopied()
        }
    }
}

package com.velnoro.playlist.ui.shell.sharedplaylist

/**
 * A share action for a shared list: copy its invite link together with a member summary, or share it.
 */
sealed interface ShareAction {
    /**
     * isOwner and isTag travel with the link so the copied text can be worded for the viewer and
     * the kind.
     */
    data class CopyLink(val inviteUrl: String, val membersLabel: String, val isOwner: Boolean, val isTag: Boolean) : ShareAction

    data object Share : ShareAction
}

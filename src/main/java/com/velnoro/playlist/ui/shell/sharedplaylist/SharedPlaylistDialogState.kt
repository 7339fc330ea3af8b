package com.velnoro.playlist.ui.shell.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistInvite

/** The shared-playlist dialog that is open: a list's sharing, an invite to join, or the paste-a-link form. */
sealed class SharedPlaylistDialogState {
    /**
     * A list's sharing: its links and members, or, while [needsShare], a list not shared yet. [message]
     * tells why an action can't go on; [confirmation] is the question open over it.
     */
    data class Content(
        val playlistId: String,
        val name: String,
        val isOwner: Boolean,
        val inviteUrl: String?,
        val members: List<ManageMember>,
        val message: String? = null,
        val needsShare: Boolean = false,
        val isTag: Boolean = false,
        val collaborative: Boolean = false,
        val collaborationUrl: String? = null,
        val canEdit: Boolean = false,
        val isBusy: Boolean = false,
        val linkCopied: Boolean = false,
        val confirmation: Confirmation? = null,
        val closeOnCancel: Boolean = false,
        val useCollaborationLink: Boolean = false,
    ) : SharedPlaylistDialogState() {
        /** There is a collaboration link, or the owner can make one. */
        val collaborationLinkAvailable: Boolean get() = collaborationUrl != null || isOwner
    }

    /** The invite behind [token]: its [preview] once the server gave it, or the [error] that stopped it. */
    data class InviteResolved(
        val token: String,
        val preview: SharedPlaylistInvite? = null,
        val isJoining: Boolean = false,
        val error: String? = null,
        val requiresSignIn: Boolean = false,
    ) : SharedPlaylistDialogState()

    /** The form an invite link is pasted into. */
    data class PasteInvite(val link: String = "", val error: String? = null) : SharedPlaylistDialogState()

    /** The questions asked before a step that can't be undone. */
    enum class Confirmation { StopSharing, Leave, StopCollaborating }
}

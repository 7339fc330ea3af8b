package com.velnoro.p3.ui.shell.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedListKind
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedPlaylistDialogState
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.JoinSheetUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.PasteSheetUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.ShareSheetMemberUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.ShareSheetMode
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.ShareSheetPeopleUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.ShareSheetSwitchUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.ShareSheetUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedConfirmUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedNoticeTone
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedNoticeUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.initialsOf

/** The join sheet of an invite: loading until the server's preview or an error arrives. */
internal fun SharedPlaylistDialogState.InviteResolved.toState(): JoinSheetUiModel {
    val invite = preview
    val noun = if (invite?.kind == SharedListKind.TAG) "tag" else "playlist"
    return JoinSheetUiModel(
        loading = invite == null && error == null,
        name = invite?.name,
        sharedByLine = invite?.ownerName?.let { "Shared by $it" },
        ownerInitials = invite?.ownerName?.let(::initialsOf),
        countsLine = invite?.let { "${countOf(it.trackCount, "track")} · ${countOf(it.memberCount, "member")}" },
        permissionsNote = invite?.let {
            if (it.collaborator) {
                "You can add, remove and reorder its tracks, and everyone sees your changes."
            } else {
                "You follow it and see the changes as they happen. Only collaborators can edit it."
            }
        },
        notice = error?.let { SharedNoticeUiModel(tone = SharedNoticeTone.Error, title = "Couldn't join", body = it) },
        joinLabel = "Join $noun",
        joinEnabled = invite != null && error == null && !isJoining,
        joining = isJoining,
    )
}

internal fun SharedPlaylistDialogState.PasteInvite.toState(): PasteSheetUiModel = PasteSheetUiModel(text = link, error = error)

/** The question of a pending confirmation, or null while none is open. */
internal fun SharedPlaylistDialogState.Content.toConfirmSheetState(): SharedConfirmUiModel? = when (confirmation) {
    SharedPlaylistDialogState.Confirmation.StopSharing ->
        SharedConfirmUiModel("Stop sharing “$name”?", "This stops sharing and removes it. Everyone else keeps their own copy.", "Stop sharing", isBusy)
    SharedPlaylistDialogState.Confirmation.Leave ->
        SharedConfirmUiModel("Leave “$name”?", "You'll leave this shared list. Its tracks stay in your library.", "Leave", isBusy)
    SharedPlaylistDialogState.Confirmation.StopCollaborating ->
        SharedConfirmUiModel("Turn off editing?", "Only you will be able to change “$name”. Collaborators keep following it.", "Turn off editing", isBusy)
    null -> null
}

/** The share sheet of a list: not shared yet, or its links and members as its owner or a member sees them. */
internal fun SharedPlaylistDialogState.Content.toShareSheetState(): ShareSheetUiModel {
    val noun = if (isTag) "tag" else "playlist"
    val (collaborators, followers) = members.partition { it.isOwner || it.collaborator }
    fun people(label: String, list: List<com.velnoro.playlist.ui.shell.sharedplaylist.ManageMember>) = list.takeIf { it.isNotEmpty() }?.let {
        ShareSheetPeopleUiModel(label, it.map { m -> ShareSheetMemberUiModel(m.name, initialsOf(m.name), if (m.isOwner) "Owner" else if (m.collaborator) "Can edit" else "Follows") })
    }
    return ShareSheetUiModel(
        eyebrow = if (isTag) "Shared tag" else "Shared playlist",
        name = name,
        mode = when {
            needsShare -> ShareSheetMode.NotShared
            isOwner -> ShareSheetMode.Owner
            else -> ShareSheetMode.Member
        },
        explainer = if (needsShare) listOf("Anyone with the link can follow this $noun.", "Your changes show up for everyone within seconds.") else emptyList(),
        collaboratorSwitch = if (isOwner && !needsShare) {
            ShareSheetSwitchUiModel("Invite as collaborators", "People who join through the link can edit it.", useCollaborationLink, collaborationLinkAvailable && !isBusy)
        } else {
            null
        },
        collaborators = people("Can edit", collaborators),
        followers = people("Following", followers),
        peopleFootnote = null,
        turnOffEditingLabel = if (isOwner && collaborative) "Turn off editing" else null,
        note = if (linkCopied) "Link copied" else null,
        busy = isBusy,
        notice = message?.let { SharedNoticeUiModel(tone = SharedNoticeTone.Info, title = it, body = null) },
        canShare = !isBusy && (message == null || !needsShare),
        destructiveLabel = when {
            needsShare -> null
            isOwner -> "Stop sharing"
            else -> "Leave"
        },
    )
}

private fun countOf(count: Int, noun: String) = "$count $noun${if (count == 1) "" else "s"}"

package com.velnoro.playlist.ui.shell.sharedplaylist

import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionRowUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionsUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListHeaderUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListRowKind
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListStripUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.initialsOf

/** A list's shared-list rows in the phone shell's list header, from what the shared-playlist view model tells of it. */
internal object SharedListRows {
    /**
     * The list's actions: Share (or Sharing… once shared) and Copy invite link while it has a
     * link, why it can't be renamed, and Leave for a list someone else shares. None for a list
     * that can't be shared.
     */
    fun actionsModel(
        menuItem: MenuEntry?,
        shareAction: ShareAction?,
        renameBlockReason: String?,
        details: SharedListSummary?,
        isSharable: Boolean,
    ): SharedListActionsUiModel? {
        if (menuItem == null && details == null) return null
        val top = listOfNotNull(
            menuItem?.let { SharedListActionRowUiModel(if (it.isShared) SharedListRowKind.Sharing else SharedListRowKind.Share, it.label) },
            (shareAction as? ShareAction.CopyLink)?.let { SharedListActionRowUiModel(SharedListRowKind.CopyInviteLink, "Copy invite link", it.membersLabel) },
        )
        return SharedListActionsUiModel(
            topRows = top,
            renameLocked = renameBlockReason?.let { SharedListActionRowUiModel(SharedListRowKind.RenameLocked, "Rename", it) },
            leave = details?.takeIf { !it.isOwner }?.let {
                SharedListActionRowUiModel(SharedListRowKind.Leave, if (isSharable) "Leave shared tag" else "Leave shared playlist")
            },
        )
    }

    /** The header of a shared list: its members' initials with what the sharing is, and its actions. */
    fun headerModel(details: SharedListSummary?, sharedInfo: SharedListInfo?, actions: SharedListActionsUiModel?): SharedListHeaderUiModel? {
        details ?: return null
        val count = details.memberNames.size
        return SharedListHeaderUiModel(
            strip = SharedListStripUiModel(details.memberNames.take(3).map(::initialsOf), sharedInfo?.summary ?: "Shared by ${details.ownerName}"),
            memberCountLabel = if (count == 1) "1 member" else "$count members",
            actions = actions,
        )
    }
}

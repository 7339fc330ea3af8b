/*
 * Answers shared-list questions for one tag list by finding each name in the given tags and asking
 * the view model for menu, share, detail and info models. Sharing status comes from the
 * shared-names state, which is read afresh on each call. The copy-invite action runs on the
 * supplied coroutine scope.
 */
package com.velnoro.playlist.ui.shell.sharedplaylist

import androidx.compose.runtime.State
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagType
import com.velnoro.ui.shell.compact.select.SharedPlaylistLookup
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionsUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListHeaderUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListRowKind
import com.velnoro.app.ui.shell.dialogs.findTag
import com.velnoro.p3.ui.support.ClipboardCopier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Translates compact tag-list state and actions into shared-list row and header models.
 */
internal class SharedListBinding(
    private val viewModel: SharedPlaylistDialogViewModel,
    private val sharedTagNames: State<Set<String>>,
    private val tags: List<Tag>,
    private val clipboardHelper: ClipboardCopier,
    private val scope: CoroutineScope,
) : SharedPlaylistLookup {

    fun isShared(tagName: String): Boolean = tagName in sharedTagNames.value

    /**
     * An unknown name still produces a call with a null tag, and isSharable is then false.
     */
    override fun findSharedPlaylist(tagName: String): SharedListActionsUiModel? {
        val tag = findTag(tagName, tags)
        return SharedListRows.actionsModel(
            menuItem = viewModel.buildShareMenuItem(tag),
            shareAction = viewModel.buildShareSheet(tag),
            renameBlockReason = viewModel.renameBlockReason(tagName),
            details = viewModel.buildDetails(tag),
            isSharable = tag?.type == TagType.Tag,
        )
    }

    /**
     * Names outside the shared set get no header; for shared ones the actions come from
     * findSharedPlaylist, which looks the tag up again.
     */
    fun headerFor(tagName: String): SharedListHeaderUiModel? {
        if (!isShared(tagName)) return null
        val tag = findTag(tagName, tags)
        return SharedListRows.headerModel(
            details = viewModel.buildDetails(tag),
            sharedInfo = viewModel.buildSharedPlaylistInfo(tag),
            actions = findSharedPlaylist(tagName),
        )
    }

    /**
     * A name that is not found passes a null tag on; the header composable uses the result as the
     * key for the local-state flow.
     */
    fun labelFor(tagName: String): String? = viewModel.playlistIdFor(findTag(tagName, tags))

    /**
     * Unknown names do nothing; Share and Sharing both open the dialog, and RenameLocked is
     * ignored.
     */
    fun performAction(tagName: String, kind: SharedListRowKind) {
        val tag = findTag(tagName, tags) ?: return
        when (kind) {
            SharedListRowKind.Share,
            SharedListRowKind.Sharing,
            -> viewModel.openDialog(tag)

            SharedListRowKind.CopyInviteLink -> {
                // Copies only when the share sheet is a copy-link action; any other sheet leaves
                // the tap without effect.
                val copyAction = viewModel.buildShareSheet(tag) as? ShareAction.CopyLink ?: return
                // onInviteLinkCopied runs only after copyWithRetry returns.
                scope.launch {
                    clipboardHelper.copyWithRetry(copyAction.inviteUrl)
                    viewModel.onInviteLinkCopied()
                }
            }

            SharedListRowKind.Leave -> viewModel.showConfirmation(tag, SharedPlaylistDialogState.Confirmation.Leave)
            SharedListRowKind.RenameLocked -> Unit
        }
    }
}

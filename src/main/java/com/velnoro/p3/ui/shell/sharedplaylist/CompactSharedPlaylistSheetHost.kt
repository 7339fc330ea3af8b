/*
 * Picks one of three compact sheets from the variant of the shared-playlist dialog state and sends
 * each sheet's actions to a matching handler that calls the view model. The Content variant shows
 * either the confirm sheet or the share sheet, and both use handleEventWithState. The
 * InviteResolved variant shows the join sheet with handleEvent, and PasteInvite shows the paste
 * sheet with handleEventWithClipboard. The clipboard and coroutine scope come from composition and
 * are passed into the plain handler functions. Any action a handler does not list falls to an
 * empty else branch and is ignored.
 */
package com.velnoro.p3.ui.shell.sharedplaylist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import com.velnoro.p3.ui.shell.compact.sharedplaylist.CompactJoinSheet
import com.velnoro.p3.ui.shell.compact.sharedplaylist.CompactPasteSheet
import com.velnoro.p3.ui.support.ClipboardCopier
import com.velnoro.p3.ui.support.readClipboardText
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedPlaylistDialogState
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedPlaylistDialogViewModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListAction
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.CompactSharedConfirmSheet
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.CompactShareSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CompactSharedPlaylistSheetHost(state: SharedPlaylistDialogState,viewModel: SharedPlaylistDialogViewModel,onDismiss: () -> Unit){
    val clipboard = LocalClipboard.current
    // The copier is rebuilt only when the composition supplies a different clipboard instance.
    val clipboardHelper = remember(clipboard) { ClipboardCopier(clipboard) }
    // The scope is cancelled when the host leaves composition, which also cancels a clipboard read
    // still in flight.
    val scope = rememberCoroutineScope()
    when(state){
        is SharedPlaylistDialogState.Content ->{
            // The lambda captures this Content state, so a destructive request reads isOwner from
            // the state shown at the time of the tap.
            val onEvent = { action: SharedListAction ->
                handleEventWithState(viewModel, state, onDismiss, clipboardHelper, action)
            }
            // A pending confirmation is shown instead of the share sheet.
            val confirmSheetState = state.toConfirmSheetState()
            if (confirmSheetState!= null){
                CompactSharedConfirmSheet(state=confirmSheetState, onAction = onEvent)
            }else {
                // Keyed on state, so the share sheet model is recomputed only when a state unequal
                // to the previous one arrives.
                val shareSheetState = remember(state) { state.toShareSheetState() }
                CompactShareSheet(state=shareSheetState, onAction = onEvent)
            }
        }
        is SharedPlaylistDialogState.InviteResolved->{
            val onEvent = { action: SharedListAction -> handleEvent(viewModel, onDismiss, action) }
            val joinState = remember(state) { state.toState() }
            CompactJoinSheet(model=joinState, onAction = onEvent)
        }
        is SharedPlaylistDialogState.PasteInvite->{
            val onEvent = { action: SharedListAction ->
                handleEventWithClipboard(viewModel, scope, onDismiss, clipboard, action)
            }
            // Unlike the other branches, the paste model is converted again on every recomposition
            // instead of being remembered.
            CompactPasteSheet(model=state.toState(), onAction = onEvent)
        }
    }
}

/**
 * Precondition: state must be Content, because RequestDestructiveAction casts it. The only caller
 * passes the Content state from its branch.
 */
private fun handleEventWithState(
    viewModel: SharedPlaylistDialogViewModel,
    state: SharedPlaylistDialogState,
    onDismiss: () -> Unit,
    clipboardHelper: ClipboardCopier,
    action: SharedListAction
) {
    when (action) {
        SharedListAction.DismissAction -> viewModel.dismissDialog()
        // On the desktop, sharing the link puts it on the clipboard too.
        SharedListAction.ShareInviteLinkAction -> viewModel.shareLink { link -> clipboardHelper.copyWithRetry(link) }

        SharedListAction.CopyLinkAction -> viewModel.copyLink { link ->
            clipboardHelper.copyWithRetry(link)
        }

        is SharedListAction.SetInviteAsCollaboratorAction -> viewModel.setUseCollaborationLink(action.enabled)
        SharedListAction.RequestTurnOffEditingAction -> {
            val pending = SharedPlaylistDialogState.Confirmation.StopCollaborating
            viewModel.setConfirmation(pending)
        }

        // An owner is asked to confirm StopSharing and any other member to confirm Leave. The
        // chosen value is stored as the pending confirmation.
        SharedListAction.RequestDestructiveAction -> viewModel.setConfirmation(
            if ((state as SharedPlaylistDialogState.Content).isOwner) {
                SharedPlaylistDialogState.Confirmation.StopSharing
            } else {
                SharedPlaylistDialogState.Confirmation.Leave
            }
        )

        SharedListAction.ConfirmAction -> viewModel.runConfirmation()
        // Clearing the pending confirmation with null lets the share sheet show again.
        SharedListAction.CancelConfirmAction -> viewModel.setConfirmation(null)
        is SharedListAction.NoticeAction -> {
            // Unlike DismissAction, a notice also calls onDismiss, so the caller learns that the
            // dialog closed.
            viewModel.dismissDialog(); onDismiss()
        }

        else -> {}
    }
}

private fun handleEvent(
    viewModel: SharedPlaylistDialogViewModel,
    onDismiss: () -> Unit,
    action: SharedListAction
) {
    when (action) {
        SharedListAction.DismissAction -> viewModel.dismissDialog()
        SharedListAction.JoinAction -> viewModel.acceptInvite()
        is SharedListAction.NoticeAction -> {
            viewModel.dismissDialog(); onDismiss()
        }

        else -> {}
    }
}

private fun handleEventWithClipboard(
    viewModel: SharedPlaylistDialogViewModel,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    clipboard: Clipboard,
    action: SharedListAction
) {
    when (action) {
        SharedListAction.DismissAction -> viewModel.dismissDialog()
        is SharedListAction.PasteTextChangeAction -> viewModel.updatePastedLink(action.text)
        // Reading the clipboard is a suspending call, so it runs in the composition scope. An
        // empty or non-text clipboard yields null, which becomes "" and clears the pasted link.
        SharedListAction.PasteFromClipboardAction -> scope.launch {
            viewModel.updatePastedLink(
                clipboard.readClipboardText() ?: ""
            )
        }

        // Submits whatever text was last passed to updatePastedLink, whether typed or pasted.
        SharedListAction.SubmitPasteAction -> viewModel.submitPastedLink()
        is SharedListAction.NoticeAction -> {
            viewModel.dismissDialog(); onDismiss()
        }

        else -> {}
    }
}

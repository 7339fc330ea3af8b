package com.velnoro.tangle.ui.shell.compact.sharedplaylist

/**
 * Every user intent from the shared-list sheet as one closed set, so a when over it must handle
 * each case.
 */
sealed interface SharedListAction {
    data object Dismiss : SharedListAction
    data object ShareInviteLink : SharedListAction
    data object CopyLink : SharedListAction
    /**
     * Carries the new toggle value rather than flipping, so a repeated event leaves the same
     * state.
     */
    data class SetInviteAsCollaborator(val enabled: Boolean) : SharedListAction
    data object RequestTurnOffEditing : SharedListAction
    data object RequestDestructive : SharedListAction
    data object Confirm : SharedListAction
    data object CancelConfirm : SharedListAction
    data object Join : SharedListAction
    data class NoticeAction(val action: SharedNoticeAction) : SharedListAction
    data class PasteTextChange(val text: String) : SharedListAction
    data object PasteFromClipboard : SharedListAction
    data object SubmitPaste : SharedListAction
}

/*
 * Lists the user intents of the shared-list screen as one sealed type, so a `when` over them can
 * be exhaustive; all cases are singletons except three, which carry a flag, a notice action or
 * pasted text.
 */
package com.velnoro.tangle.ui.shell.compact.sharedplaylist

sealed interface SharedListAction {
    data object DismissAction : SharedListAction
    data object ShareInviteLinkAction : SharedListAction
    data object CopyLinkAction : SharedListAction
    data class SetInviteAsCollaboratorAction(val enabled: Boolean) : SharedListAction
    data object RequestTurnOffEditingAction : SharedListAction
    data object RequestDestructiveAction : SharedListAction
    data object ConfirmAction : SharedListAction
    data object CancelConfirmAction : SharedListAction
    data object JoinAction : SharedListAction
    /**
     * Wraps a SharedNoticeAction so it can be passed wherever a SharedListAction is expected.
     */
    data class NoticeAction(val action: SharedNoticeAction) : SharedListAction
    data class PasteTextChangeAction(val text: String) : SharedListAction
    data object PasteFromClipboardAction : SharedListAction
    data object SubmitPasteAction : SharedListAction
}

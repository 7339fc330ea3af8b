/*
 * A combine request carries its data and the triggering item's id, while a detach carries only its
 * data.
 */
package com.velnoro.app.ui.shell.dialogs

sealed interface DialogAction {
    data class Combine(
        val data: CombineListsDialogData,
        val triggeringItemId: String,
    ) : DialogAction

    data class Detach(val data: DetachListsDialogData) : DialogAction

}

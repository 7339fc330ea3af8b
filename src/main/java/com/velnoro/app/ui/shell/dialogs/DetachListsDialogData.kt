/*
 * Input for the detach dialog: a scenario, the candidate lists, and an optional initiating list
 * id.
 */
package com.velnoro.app.ui.shell.dialogs

data class DetachListsDialogData(
    val scenario: DetachDialogScenario,
    val lists: List<DetachList>,
    val initiatingListId: String? = null,
)

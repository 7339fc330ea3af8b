/*
 * Bundles handle settings callbacks; every default is a no-op that ignores its arguments.
 */
package com.velnoro.app.ui.shell.inbox

data class HandleSettingsActions(
    val onDraftChange: (String) -> Unit = { _ -> },
    val onChoose: () -> Unit = {},
    val onTurnOff: () -> Unit = {},
    val onConfirmTurnOff: () -> Unit = {},
    val onCancelTurnOff: () -> Unit = {},
)

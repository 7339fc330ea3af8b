package com.velnoro.p3.ui.shell.host

import androidx.compose.runtime.MutableState
import com.velnoro.app.ui.shell.settings.SettingsDestination
import com.velnoro.app.ui.shell.settings.SettingsViewModel
import com.velnoro.p3.ui.shell.workspace.WorkspaceState

/**
 * Passes the workspace's pending settings destination to [settings]. For [SettingsDestination.Library2]
 * the flag in [allowCarryOver] decides between setting `preserveDirty` and calling `markDirty` afterwards.
 */
internal fun syncSettingsSelection(workspace: WorkspaceState, settings: SettingsViewModel, allowCarryOver: MutableState<Boolean>) {
    // The destination is read once, so both the selection and the markDirty check see the same
    // value.
    val destination = workspace.pendingSettingsDestination
    settings.selectWithDetail(
        destination,
        preserveDirty = destination == SettingsDestination.Library2 && !getBooleanState(allowCarryOver),
    )
    // The flag is read again here, so the dirty mark is applied after the selection has been made.
    if (destination == SettingsDestination.Library2 && getBooleanState(allowCarryOver)) {
        settings.markDirty()
    }
}

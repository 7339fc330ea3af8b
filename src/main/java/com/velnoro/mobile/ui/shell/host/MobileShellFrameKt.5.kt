package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.State
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.CompactShellController
import com.velnoro.player.ui.shell.compact.MiniPlayerAction
import com.velnoro.player.ui.shell.compact.PlaybackAction

/**
 * Fixed id "sync:root" identifies the Sync root destination.
 */
internal val SyncRootItem = CompactDestination.Tracks(
    id = "sync:root",
    title = "Sync",
)

private fun dispatchMiniPlayerAction(
    openPlayer: () -> Unit,
    controller: CompactShellController,
    action: MiniPlayerAction,
) {
    // The when is exhaustive only while MiniPlayerAction has these two cases; a new case fails to
    // compile here until it is routed.
    when (action) {
        MiniPlayerAction.Open -> openPlayer()
        // PlayPause never opens the player; it only toggles playback through the controller.
        MiniPlayerAction.PlayPause -> controller.onAction(PlaybackAction.TogglePlayback)
    }
}

private fun readFloatState(state: State<Float>): Float = state.value

private fun readFloatValue(state: State<Float>): Float = state.value

// No-op text callback.
private fun ignoreStringValue(value: String) {}

/*
 * Key handler that toggles playback on a bare spacebar press in the Library step. It acts only on
 * key-down, with Ctrl, Meta and Alt all released, and when toggleCounter.hasCount().invert()
 * holds. It then lets resolvePlayPauseAction pick an action from the current playback snapshot,
 * and only ToggleCurrent toggles playback and consumes the event.
 */
package com.velnoro.app

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.velnoro.playback.ui.screens.tracks.table.playbackSnapshotOf
import com.velnoro.app.ui.shell.library.LibraryPlayPauseShortcutAction
import com.velnoro.app.ui.shell.library.ToggleCounter
import com.velnoro.app.ui.shell.library.invert
import com.velnoro.app.ui.shell.library.resolvePlayPauseAction
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.p3.ui.shell.workspace.WorkspaceState

internal class SpacebarPlayPauseHandler(
    private val toggleCounter: ToggleCounter,
    private val playerViewModel: PlayerViewModel,
    private val state: State<WorkspaceState>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (
            state.value.currentStep == ShellWorkspace.Library &&
            keyEvent.type == KeyEventType.KeyDown &&
            keyEvent.key == Key.Spacebar &&
            !keyEvent.isCtrlPressed &&
            !keyEvent.isMetaPressed &&
            !keyEvent.isAltPressed &&
            toggleCounter.hasCount().invert()
        ) {
            // isSelectedTrackPlayable is always passed as false, so the choice rests on the
            // playback snapshot alone; any action other than ToggleCurrent leaves the event
            // unconsumed.
            when (resolvePlayPauseAction(playerViewModel.playbackSnapshotOf(), isSelectedTrackPlayable = false)) {
                LibraryPlayPauseShortcutAction.ToggleCurrent -> {
                    playerViewModel.togglePlayPause()
                    return true
                }

                else -> return false
            }
        }
        return false
    }
}

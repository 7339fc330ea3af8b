/*
 * Key event handler for the workspace shell that returns true only when it consumed the event.
 * Each event counts as sync activity, is mapped to a key press, and is checked first against the
 * search-seeding case, then against the global intents for focus search, undo and redo.
 */
package com.velnoro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.velnoro.app.AppContainer.AppLocator
import com.velnoro.app.settings.SyncIdleMonitor
import com.velnoro.p3.ui.keyboard.KeyBindings
import com.velnoro.p3.ui.keyboard.KeyEventMapper
import com.velnoro.p3.ui.keyboard.KeyIntent
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.p3.ui.shell.workspace.WorkspaceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KeyShortcutHandler(
    private val syncIdleMonitor: SyncIdleMonitor,
    private val focusRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val state: State<WorkspaceState>,
    private val searchText: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        syncIdleMonitor.markActivity()
        val keyPress = KeyEventMapper.toKeyPress(keyEvent)
        // While search text is null, the focus-search key in Library only sets it from the track
        // list's current query and consumes the event, so the when below sees this key only once
        // search text is non-null.
        if (
            KeyBindings.isFocusSearchKey(keyPress) &&
            state.value.currentStep == ShellWorkspace.Library &&
            searchText.value == null
        ) {
            val trackListViewModel = AppLocator.uiModels().tracksScreen()
            searchText.value = trackListViewModel.searchQuery.value
            return true
        }
        when (KeyBindings.findGlobalIntent(keyPress)) {
            KeyIntent.FocusSearch -> {
                if (state.value.currentStep == ShellWorkspace.Library) {
                    focusRequester.requestFocus()
                    return true
                }
            }

            KeyIntent.Undo -> {
                if (AppLocator.history().canUndo.value) {
                    // Undo runs in a launched coroutine, so the event is reported as consumed
                    // before undo finishes; canUndo is checked at key time.
                    scope.launch { AppLocator.history().undo() }
                    return true
                }
            }

            KeyIntent.Redo -> {
                if (AppLocator.history().canRedo.value) {
                    scope.launch { AppLocator.history().redo() }
                    return true
                }
            }

            else -> return false
        }
        return false
    }
}

/*
 * Owns workspace navigation as a StateFlow of WorkspaceState and replaces the whole state on each
 * change. Top-level steps reset the stack to one entry. Nested steps open through dedicated
 * methods that build a two-entry stack rooted at Sync & resolve, and back pops one entry. Each
 * settings request bumps a counter, so repeated requests for the same destination still produce a
 * new state.
 */
package com.velnoro.p3.ui.shell.workspace

import com.velnoro.app.ui.shell.settings.SettingsDestination
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WorkspaceViewModel(
    initialStep: ShellWorkspace = ShellWorkspace.Library,
    private val onSettingsRequest: (String) -> Unit = {},
) {
    private val mutableState = MutableStateFlow(WorkspaceState(backStack = listOf(initialStep)))
    val state: StateFlow<WorkspaceState> = mutableState.asStateFlow()

    fun requestSettings(path: String) {
        onSettingsRequest(path)
    }

    fun addStep(step: ShellWorkspace) {
        // A nested step set alone would lose its Sync & resolve parent, so it is rejected with
        // IllegalArgumentException.
        require(step != ShellWorkspace.ResolveDuplicates) {
            "Resolve Duplicates is nested under Sync & resolve. Use openResolveDuplicates()."
        }
        require(step != ShellWorkspace.CombineLists) {
            "Combine lists is nested under Sync & resolve. Use openCombineLists()."
        }
        // This replaces the stack rather than pushing onto it, so addStep(Library) after a nested
        // pair leaves [Library].
        mutableState.value = state.value.copy(
            backStack = listOf(step),
        )
    }

    fun openResolveDuplicates() {
        val state = state.value
        mutableState.value = state.copy(
            backStack = listOf(
                ShellWorkspace.SyncAndResolve,
                ShellWorkspace.ResolveDuplicates,
            ),
        )
    }

    fun openCombineLists() {
        val state = state.value
        mutableState.value = state.copy(
            backStack = listOf(
                ShellWorkspace.SyncAndResolve,
                ShellWorkspace.CombineLists,
            ),
        )
    }

    fun navigateBack(): Boolean {
        val state = state.value
        // Back never empties the stack: [SyncAndResolve, CombineLists] becomes [SyncAndResolve],
        // and the next call returns false.
        if (!state.canPop) return false
        mutableState.value = state.copy(
            backStack = state.backStack.dropLast(1),
        )
        return true
    }

    fun openSettings(destination: SettingsDestination = SettingsDestination.Library2) {
        mutableState.value = state.value.copy(
            dialog = ShellDestination.Settings,
            pendingSettingsDestination = destination,
            settingsNavigationRequestId = state.value.settingsNavigationRequestId + 1,
        )
    }

    fun dismissDialog() {
        // pendingSettingsDestination and the request id are left as they were.
        mutableState.value = state.value.copy(dialog = null)
    }
}

/*
 * Immutable snapshot of workspace navigation: the step stack, an optional dialog and a pending
 * settings target.
 */
package com.velnoro.p3.ui.shell.workspace

import com.velnoro.app.ui.shell.settings.SettingsDestination

data class WorkspaceState(
    val backStack: List<ShellWorkspace> = listOf(ShellWorkspace.Library),
    val dialog: ShellDestination? = null,
    val pendingSettingsDestination: SettingsDestination = SettingsDestination.Library2,
    val settingsNavigationRequestId: Long = 0,
) {
    /**
     * last() throws on an empty stack, so backStack must hold at least one step.
     */
    val currentStep: ShellWorkspace
        get() = backStack.last()

    /**
     * A single remaining step cannot be popped.
     */
    val canPop: Boolean
        get() = backStack.size > 1
}

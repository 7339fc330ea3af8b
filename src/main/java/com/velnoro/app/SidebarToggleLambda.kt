/*
 * Forwards the given active flag to the sidebar controller's setActive from within a coroutine
 * scope.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.sidebar.ShellSidebarController
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.runSidebarToggle(
    controller: ShellSidebarController,
    active: Boolean,
) {
    controller.setActive(active)
}

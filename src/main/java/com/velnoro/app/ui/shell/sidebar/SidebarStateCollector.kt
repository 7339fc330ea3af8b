/*
 * Copies each emitted metrics state into the sidebar loader's mutable state, so the newest
 * emission replaces the previous one.
 */
package com.velnoro.app.ui.shell.sidebar

import kotlinx.coroutines.flow.FlowCollector

private class SidebarStateCollector(
    private val controller: ShellSidebarController,
) : FlowCollector<ShellSidebarMetricsState> {
    override suspend fun emit(value: ShellSidebarMetricsState) {
        controller.sidebarLoader.mutableState.value = value
    }
}

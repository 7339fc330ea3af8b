/*
 * For each sidebar input and its timestamp, has the controller build a request and passes it to
 * the sidebar loader's updateRequests.
 */
package com.velnoro.app.ui.shell.sidebar

import kotlinx.coroutines.flow.FlowCollector

internal class TimestampedStateCollector(
    private val controller: ShellSidebarController,
) : FlowCollector<Pair<ShellSidebarInput, Long>> {
    override suspend fun emit(value: Pair<ShellSidebarInput, Long>) {
        val state = value.first
        val timestamp = value.second
        controller.sidebarLoader.updateRequests(controller.buildRequest(state, timestamp))
    }
}

/*
 * Emits one record per upstream input, in order, and every collection shares the same controller.
 */
package com.velnoro.app.ui.shell.sidebar

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts [ShellSidebarInput] to [SidebarTreeInputs] via [ShellSidebarController.buildTreeInputs].
 */
internal class SidebarStateFlow(
    private val upstream: Flow<ShellSidebarInput>,
    private val controller: ShellSidebarController,
) : Flow<SidebarTreeInputs> {
    override suspend fun collect(collector: FlowCollector<SidebarTreeInputs>) {
        upstream.collect(SidebarStateCollector(collector, controller))
    }

    internal class SidebarStateCollector<T>(
        private val collector: FlowCollector<SidebarTreeInputs>,
        private val controller: ShellSidebarController,
    ) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            // Safe because collect binds T to ShellSidebarInput; any other element type would
            // throw here.
            val input = value as ShellSidebarInput
            collector.emit(
                ShellSidebarController.buildTreeInputs(
                    controller = controller,
                    input = input,
                    expansionState = input.expandedSourceNames,
                    expandedFolderIds = input.expandedFolderIds,
                ),
            )
        }
    }
}

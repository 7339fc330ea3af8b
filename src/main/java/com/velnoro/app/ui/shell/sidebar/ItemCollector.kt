/*
 * Passes each sidebar input on to the wrapped collector with expanded source names and folder ids
 * emptied.
 */
package com.velnoro.app.ui.shell.sidebar

import kotlinx.coroutines.flow.FlowCollector

class ItemCollector(private val collector: FlowCollector<ShellSidebarInput>) :
  FlowCollector<ShellSidebarInput> {
  override suspend fun emit(value: ShellSidebarInput) {
    collector.emit(value.copy(expandedSourceNames = emptySet(), expandedFolderIds = emptySet()))
  }
}

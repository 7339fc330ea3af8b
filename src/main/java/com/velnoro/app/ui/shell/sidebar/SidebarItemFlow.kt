/*
 * Each collection collects the source through an ItemCollector, so downstream sees inputs with
 * expansion state cleared.
 */
package com.velnoro.app.ui.shell.sidebar

import kotlinx.coroutines.flow.FlowCollector

class SidebarItemFlow(
  private val source: kotlinx.coroutines.flow.Flow<ShellSidebarInput>,
) : kotlinx.coroutines.flow.Flow<ShellSidebarInput> {
  override suspend fun collect(collector: FlowCollector<ShellSidebarInput>) {
    source.collect(ItemCollector(collector))
  }
}

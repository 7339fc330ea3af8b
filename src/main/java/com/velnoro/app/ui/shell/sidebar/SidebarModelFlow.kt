/*
 * Exposes the sidebar UI models as a Flow: each collection collects the tree-input source through
 * a SidebarModelCollector built from the downstream collector and the shared controller.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import kotlinx.coroutines.flow.FlowCollector

internal class SidebarModelFlow(
  private val source: kotlinx.coroutines.flow.Flow<SidebarTreeInputs>,
  private val controller: ShellSidebarController,
) : kotlinx.coroutines.flow.Flow<SidebarUiModel> {
  override suspend fun collect(collector: FlowCollector<SidebarUiModel>) {
    source.collect(SidebarModelCollector(collector, controller))
  }
}

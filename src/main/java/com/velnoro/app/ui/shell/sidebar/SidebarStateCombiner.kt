/*
 * Produces the sidebar state to show: a loading state passes through unchanged, while a ready
 * state gets the syncing item ids and the library population flags copied in.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.app.ui.shell.library.LibraryPopulationPresentation
import com.velnoro.app.ui.shell.library.LibrarySidebarEnterPolicy

/** Merges the sidebar state with live syncing item ids and the library population settings. */
object SidebarStateCombiner {
  suspend fun combine(
    model: SidebarState,
    syncingIds: Set<String>,
    settings: LibraryPopulationPresentation,
  ): SidebarState =
    when (model) {
      // Loading has no fields to overwrite, so syncing ids and settings are dropped until the
      // state is Ready.
      SidebarState.Loading -> model
      is SidebarState.Ready -> model.applyLibraryPolicy(syncingIds, settings)
    }

  private fun SidebarState.Ready.applyLibraryPolicy(
    syncingIds: Set<String>,
    settings: LibraryPopulationPresentation,
  ): SidebarState.Ready =
    this.copy(
      syncingItemIds = syncingIds,
      isPopulating = settings.shouldAnimateRoots,
      animateNewSourceRoots = settings.sidebarEnterPolicy == LibrarySidebarEnterPolicy.AnimateNewRoots,
      suppressCounts = settings.suppressCounts,
      showSourceSyncSpinners = settings.showSourceSyncSpinners,
      spinningSourceRootIds = settings.spinningSourceRootIds,
      showPendingChanges = settings.showPendingChanges,
      showSyncResolveStatus = settings.showSyncResolveStatus,
    )
}

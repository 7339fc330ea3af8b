/*
 * Delegates to SidebarItemBuilder, deriving syncing sidebar item ids from the sync activity and
 * source list.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.sync.SyncActivity

object SyncingItemIdsBuilder {
  suspend fun buildIds(
    activity: SyncActivity,
    sources: List<SourceInfo>,
  ): Set<String> =
    SidebarItemBuilder.buildSyncingItemIds(activity, sources)
}

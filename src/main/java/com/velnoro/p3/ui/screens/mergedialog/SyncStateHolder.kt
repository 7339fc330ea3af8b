package com.velnoro.p3.ui.screens.mergedialog

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.SyncSnapshotView
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * UI-layer state holder for the sync facade.
 *
 * Thin wrapper over [BackgroundSyncService]; commands are ignored when no service is attached.
 *
 * Two read-paths:
 *  - [syncStates] — the raw per-source sync states.
 *  - [uiState] — the mapped UI state built from sync states, source infos and combined-list sources.
 */
class SyncStateHolder(
  syncStates: StateFlow<Map<Source, SyncState>>,
  sourceInfos: StateFlow<Map<Source, SourceInfo>>,
  combinedListSyncSources: StateFlow<Set<Source>>,
  private val commandService: BackgroundSyncService?,
  scope: CoroutineScope,
) {
  /**
   * Re-exposes the given flow as is, without mapping.
   */
  val syncStates: StateFlow<Map<Source, SyncState>> = syncStates

  val uiState: StateFlow<SyncStatusUiModel> = run {
    // The mapper is typed out explicitly so that combine picks its three-flow overload.
    val mapper: suspend (
      Map<Source, SyncState>,
      Map<Source, SourceInfo>,
      Set<Source>,
    ) -> SyncStatusUiModel =
      { states, infos, combined -> buildSyncStatus(states, infos, combined) }

    // Eager sharing starts collecting immediately and keeps running for the life of the scope.
    // Until all three inputs have emitted, readers see the empty model.
    combine(syncStates, sourceInfos, combinedListSyncSources, mapper).stateIn(
      scope,
      SharingStarted.Eagerly,
      SyncStatusUiModel.empty,
    )
  }

  /**
   * Wires all three flows from the same service and uses it for commands. The default scope gets a
   * supervisor job, so one failed child does not cancel the others; no caller here cancels it.
   */
  constructor(
    backgroundSyncService: BackgroundSyncService,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
  ) : this(
    syncStates = backgroundSyncService.syncStates,
    sourceInfos = backgroundSyncService.sourceInfos,
    combinedListSyncSources = backgroundSyncService.combinedListSyncSources,
    commandService = backgroundSyncService,
    scope = scope,
  )

  fun startSync(source: Source, mode: SyncSnapshotView.Mode) {
    // This is a no-op when the holder was built without a command service.
    commandService?.start(source, mode)
  }

  fun cancelSync(source: Source) {
    // This is a no-op when no command service is attached, the same as startSync.
    commandService?.stopSync(source)
  }
}

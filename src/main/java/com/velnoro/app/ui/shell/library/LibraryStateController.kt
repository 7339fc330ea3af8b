/*
 * Builds one StateFlow of library population presentation from the collection sync's snapshots,
 * the progress source's debug status and, when a service is given, its sync states. The init block
 * starts the sync and launches two collectors that write the private state flows: one mirrors
 * snapshots and their start time, the other clears busyState when the debug phase turns Idle.
 * elapsedFlow derives time since start from those flows, and uiState combines everything through
 * LibrarySyncPolicy. uiState is declared after init, so its eager collection starts once the
 * collectors are already launched.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.collection.CollectionProgressSource
import com.velnoro.p3.domain.sync.collection.CollectionSyncController
import com.velnoro.p3.domain.sync.collection.CollectionSyncDebugStatus
import com.velnoro.p3.platform.sync.SyncState
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

internal class LibraryStateController(
    collectionSync: CollectionSyncController,
    progressSource: CollectionProgressSource,
    service: BackgroundSyncService?,
    scope: CoroutineScope,
    clockMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // Held so countdownFlow and the init collector measure against the same time source.
    private val clockMillis = clockMillis
    // A start time is recorded here only when a snapshot already exists at construction. Otherwise
    // it stays null until the first snapshot arrives.
    private val startTimeState =
        MutableStateFlow<Long?>(if (collectionSync.snapshot().value != null) clockMillis() else null)
    // Seeded from the current snapshot so uiState's first combined value can reflect it before the
    // collector runs.
    private val collectionState = MutableStateFlow(collectionSync.snapshot().value)
    // Set true when a complete snapshot goes away and false again when the debug phase reaches
    // Idle. While it is true, uiState treats the user as not importing.
    private val busyState = MutableStateFlow(false)

    init {
        // Launched separately because runSync suspends, and collecting snapshots in the same
        // coroutine would wait on it.
        scope.launch {
            collectionSync.runSync()
        }
        scope.launch {
            var hadSnapshot = false
            var wasComplete = false
            collectionSync.snapshot().collect { snapshot ->
                when {
                    snapshot != null -> {
                        // The start time is reset only on the first snapshot after a gap, so later
                        // snapshot updates keep counting from the same start.
                        if (!hadSnapshot) {
                            startTimeState.value = clockMillis()
                        }
                        collectionState.value = snapshot
                        wasComplete = snapshot.isComplete()
                        hadSnapshot = true
                    }

                    // Keep the last snapshot shown briefly, then clear it unless a new one arrived meanwhile.
                    hadSnapshot -> {
                        if (wasComplete) {
                            busyState.value = true
                        }
                        // The current value is checked again after the pause. For example, if a
                        // null arrives at t and a new snapshot arrives at t+100 ms, the check at
                        // t+400 ms sees a snapshot and nothing is cleared.
                        delay(LONG_DELAY_MS)
                        if (collectionSync.snapshot().value == null) {
                            collectionState.value = null
                            startTimeState.value = null
                        }
                        wasComplete = false
                        hadSnapshot = false
                    }

                    else -> {
                        // Null with no earlier snapshot: the state is reset without the pause.
                        collectionState.value = null
                        startTimeState.value = null
                        wasComplete = false
                        hadSnapshot = false
                    }
                }
            }
        }
        scope.launch {
            progressSource.debugStatus().collect { status ->
                if (status.phase == CollectionSyncDebugStatus.Phase.Idle) {
                    busyState.value = false
                }
            }
        }
    }

    // transformLatest cancels the running countdown whenever the snapshot or start time changes,
    // so only one ticker runs. Without either value it emits 0.
    private val elapsedFlow: Flow<Long> =
        combine(collectionState, startTimeState) { snapshot, start -> snapshot to start }
            .transformLatest { (snapshot, start) ->
                emitAll(
                    if (snapshot == null || start == null) {
                        flowOf(0L)
                    } else {
                        countdownFlow(start)
                    }
                )
            }

    // True when any tracked state is Completed. Without a service it is a constant false.
    private val serviceActiveFlow: Flow<Boolean> =
        if (service != null) {
            service.syncStates()
                .map { states ->
                    states.values.any { state -> state is SyncState.Completed }
                }
                .distinctUntilChanged()
        } else {
            kotlinx.coroutines.flow.flowOf(false)
        }

    // combine emits only after all five sources have produced a value; until then uiState holds
    // INITIAL_UI_STATE.
    val uiState: StateFlow<LibraryPopulationPresentation> =
        combine(
            collectionState,
            elapsedFlow,
            progressSource.debugStatus(),
            serviceActiveFlow,
            busyState,
        ) { snapshot, elapsed, status, serviceSyncActive, busy ->
            val mode = LibrarySyncPolicy.populationModeFor(
                snapshot = snapshot,
                isSyncing = serviceSyncActive,
                isUserImporting = LibrarySyncPolicy.isDebugSyncActive(status) && !busy,
            )
            // Here isUserImporting comes from whether the failure is retryable, which is false
            // when there is no failure.
            LibrarySyncPolicy.populationState(
                mode = mode,
                snapshot = snapshot,
                restoreElapsedMs = elapsed,
                debugPhase = status.phase,
                showDebugSync = false,
                syncState = status.syncState,
                isUserImporting = status.failure?.isRetryable() ?: false,
                isIncrementalPull = status.hasBacklog,
            )
        }.stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = INITIAL_UI_STATE,
        )

    // Emits the elapsed time every 250 ms until cancelled, clamped at zero. For example, start
    // 1000 and now 1600 give 600.
    private fun countdownFlow(startMs: Long): Flow<Long> =
        flow {
            while (true) {
                val now = clockMillis()
                emit((now - startMs).coerceAtLeast(0L))
                delay(SHORT_DELAY_MS)
            }
        }

    private companion object {
        private val SHORT_DELAY_MS = 250.milliseconds
        private val LONG_DELAY_MS = 400.milliseconds

        /**
         * Shown until the combined flow first emits.
         */
        private val INITIAL_UI_STATE =
            LibrarySyncPolicy.populationState(
                mode = LibraryPopulationMode.Idle,
                snapshot = null,
                restoreElapsedMs = 0L,
                debugPhase = CollectionSyncDebugStatus.Phase.Idle,
                showDebugSync = false,
            )
    }
}

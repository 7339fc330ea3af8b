package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.platform.rekordbox.RekordboxLibrary
import com.velnoro.p3.platform.sync.SyncState
import java.math.BigInteger
import kotlin.random.Random
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OnboardingViewModel2(
    sourceRepository: OnboardingSourceRepository,
    private val scope: CoroutineScope,
    private val savedState: OnboardingSourcesState?,
    initialState: PreviewOnboardingUiState,
) : OnboardingActions {
    private val repository: OnboardingSourceRepository = sourceRepository
    private val _state = MutableStateFlow(initialState)
    override val state: StateFlow<PreviewOnboardingUiState> = _state.asStateFlow()
    private var collectionJob: Job? = null
    private var loadJob: Job? = null
    private var importJob: Job? = null
    private var retryJob: Job? = null
    /**
     * Several Source entries may share one SourceId; this groups them so each id lists all its
     * sources.
     */
    private val sourcesById: Map<SourceId, List<Source>> = Source.entries.groupBy {
        sourceToId(it)
    }
    private val connectedSources = LinkedHashSet<SourceId>()
    private val mutex = Mutex()

    private var excludedSourceIds: Set<SourceId> = emptySet()
    private var started: Boolean = false

    @OptIn(ExperimentalUuidApi::class)
    private val imageItems: List<ImageItem> = List(10000) {
        val byteArray = Uuid.random().toByteArray()
        ImageItem(
            BigInteger(1, byteArray).toString(),
            Random.nextLong(10000, 1000000),
        )
    }

    private suspend fun syncPreferencesSource() {
        val initialSource = state.value.sourceSetup[SourceId.a] ?: SourceSetupState()
        // A blank stored path falls back to the preferences default, so the idempotency check and
        // the fetch both use one concrete path.
        val prefPath = initialSource.rekordboxPath.ifBlank { PreferencesRepository.defaultRekordboxPath() }

        // Idempotency check: if path is already validated, just advance
        if (initialSource.rekordboxValidatedPath == prefPath) {
            advanceToNext()
            return
        }

        repository.selectSource(SourceId.a)

        // Update connection status in both maps atomically
        _state.update {
            it.copy(
                sourceStatuses = it.sourceStatuses + (SourceId.a to PreviewSourceStatus.Connecting),
                sourceSetup = updateSourceState(it.sourceSetup, SourceId.a) { current ->
                    current.resetFields()
                },
            )
        }

        // Validate device at prefPath
        val device = repository.fetchRekordboxLibrary(prefPath)

        when (device) {
            is RekordboxLibrary.Success -> {
                // Device found and valid - check if sync was cancelled
                if (_state.value.sourceStatuses[SourceId.a] !is PreviewSourceStatus.Connecting) {
                    return // User cancelled during validation
                }

                connectedSources.add(SourceId.a)
                resyncSource(SourceId.a)
                repository.unpinSource(SourceId.a)

                // Store validated path and device metadata
                _state.update {
                    it.copy(
                        sourceStatuses = it.sourceStatuses + (SourceId.a to PreviewSourceStatus.Synced),
                        sourceSetup = updateSourceState(it.sourceSetup, SourceId.a) { current ->
                            device.withDeviceInfo(current)
                        },
                    )
                }

                advanceToNext()
            }

            is RekordboxLibrary.Failure -> {
                // Same guard as the success branch: a failure that arrives after a cancel must not
                // reset the status to Pending.
                if (_state.value.sourceStatuses[SourceId.a] !is PreviewSourceStatus.Connecting) {
                    return // User cancelled during validation
                }

                // Store error and device name even when failed
                _state.update {
                    it.copy(
                        sourceStatuses = it.sourceStatuses + (SourceId.a to PreviewSourceStatus.Pending),
                        sourceSetup = updateSourceState(it.sourceSetup, SourceId.a) { current ->
                            device.withDeviceName(current)
                        },
                    )
                }
            }
        }
    }

    private suspend fun syncPrimarySource() {
        repository.selectSource(SourceId.k)

        _state.update {
            it.copy(
                sourceStatuses = it.sourceStatuses + (SourceId.k to PreviewSourceStatus.Connecting),
            )
        }

        val status = awaitSyncResult()
        when (status) {
            is SourceSyncState.SyncStarted -> {
                connectedSources.add(SourceId.k)
                repository.unpinSource(SourceId.k)
                finishSource(SourceId.k)
            }

            // Cancelled and failed results leave the flow on this page; only a started sync
            // advances.
            SourceSyncState.SyncCancelled, SourceSyncState.SyncFailed -> {
                _state.update {
                    it.copy(
                        sourceStatuses = it.sourceStatuses + (SourceId.k to status.toSyncStatus()),
                    )
                }
            }
        }
    }

    private suspend fun syncLockedSource() {
        val sourceSetup = state.value.sourceSetup[SourceId.i] ?: SourceSetupState()

        // Without chosen folders there is nothing to sync; the source stays in its current status
        // and the flow does not advance.
        if (sourceSetup.fileFolders.isEmpty()) {
            return
        }

        repository.selectSource(SourceId.i)
        _state.update {
            it.copy(
                sourceStatuses = it.sourceStatuses + (SourceId.i to PreviewSourceStatus.Connecting),
            )
        }


        // The item check runs under the mutex so it never reads the loaded items while another
        // holder of the lock is changing them.
        val hasItems = mutex.withLock {
            allItemsLoaded()
        }

        if (!hasItems) {
            _state.update {
                it.copy(
                    sourceStatuses = it.sourceStatuses + (SourceId.i to PreviewSourceStatus.Failed),
                )
            }
            return
        } else {
            connectedSources.add(SourceId.i)
            repository.unpinSource(SourceId.i)
            finishSource(SourceId.i)
        }
    }

    private fun restartSession() {
        // With no saved state there is nothing to restart, and the previous retry job is kept.
        val currentState = savedState ?: return
        // Only one retry collection runs at a time; the earlier one is cancelled before the new
        // one starts.
        retryJob?.cancel()
        _state.update { it.copy(sourceStatuses = it.sourceStatuses + (SourceId.l to PreviewSourceStatus.Connecting)) }
        retryJob = scope.launch {
            SourceSyncCollector(currentState, this@OnboardingViewModel2).collectSourceIds(this)
        }
    }

    private fun finishSource(sourceId: SourceId) {
        connectedSources.add(sourceId)

        resyncSource(sourceId)

        _state.update {
            it.copy(
                sourceStatuses = it.sourceStatuses + (sourceId to PreviewSourceStatus.Synced),
            )
        }
        advanceToNext()
    }

    private fun advancePage(sources: List<PreviewSource>) {
        val nextIndex = state.value.currentSourceIndex + 1
        // Past the last source, the flow moves on to loading instead of indexing out of range.
        // With 3 sources and index 2, nextIndex 3 triggers loadPages.
        if (nextIndex >= sources.size) {
            loadPages(sources)
        } else {
            _state.update { it.copy(currentSourceIndex = nextIndex) }
        }
    }

    private fun loadPages(sources : List<PreviewSource>, force: Boolean = false) {
        // With the membership flow on, the supporter stage is shown first; a forced call skips it
        // and starts loading.
        if (state.value.membershipFlowEnabled && !force) {
            _state.update { it.copy(stage = PreviewStage.Supporter) }
            return
        }

        collectionJob?.cancel()
        // Skipped sources keep their Skipped status; every other collected source is reset to
        // Importing, and statuses of sources not in the list are dropped.
        val skippedSources = state.value.sourceStatuses.filterValues { it is PreviewSourceStatus.Skipped }
        val toCollect = sources.filter { it.id !in skippedSources }
        excludedSourceIds = toCollect.map { it.id }.toSet()
        _state.update { it.copy(
            stage = PreviewStage.Completion,
            sourceStatuses = skippedSources + toCollect.associate { it.id to PreviewSourceStatus.Importing }
        ) }
        loadJob?.cancel()
        // Any earlier load is cancelled first so only one loader writes statuses.
        loadJob = scope.launch { SourceLoadLambda(toCollect, this@OnboardingViewModel2).invokeWith(this) }
    }

    private fun applySyncResults(
        sourceIds: Set<SourceId>,
        syncStatus: Map<Source, SyncState>,
    ) {
        // An empty set would change nothing, so the state update is skipped.
        if(sourceIds.isEmpty()) return
        // Group sync states by SourceId
        val grouped = syncStatus.entries.groupBy { (source, _) ->
            sourceToId(source)
        }

        _state.update { current ->
            val updated = current.sourceStatuses.toMutableMap()

            sourceIds.forEach { sourceId ->
                // Don't overwrite skipped sources
                if (updated[sourceId] !is PreviewSourceStatus.Skipped) {
                    updated[sourceId] = grouped[sourceId]?.map { it.value }.orEmpty()
                        .resolveSyncStatus(updated[sourceId])
                }
            }

            current.copy(sourceStatuses = updated)
        }
    }

}

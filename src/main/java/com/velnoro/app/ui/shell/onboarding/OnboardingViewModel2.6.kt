package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// One section of the onboarding view model. It covers observing sync status, applying
// those statuses to the selected file folders, and loading sources and files, including
// the locked and resync paths.
class OnboardingViewModel2(
    private val repository: OnboardingSourceRepository,
    private val scope: CoroutineScope
) : OnboardingActions {
    private val mutableState = MutableStateFlow(OnboardingState())
    override val state: StateFlow<OnboardingState> = mutableState
    private val sourcesById = mutableMapOf<SourceId, List<Source>>()
    private val filesById = mutableMapOf<Long, Source.File>()
    private val imageItems = mutableListOf<ImageItem>()
    private val mutex = Mutex()
    private var importJob: Job? = null

    /**
     * True if at least one folder's file source verifies; folders without an id or a known source
     * are skipped.
     */
    private suspend fun loadFilePages(): Boolean {
        val status = state.value.sourceSetup[SourceId.i]
        val folders = status?.fileFolders.orEmpty()
        var any = false
        for (folder in folders) {
            val sourceId = folder.sourceInstanceId ?: continue
            val source = repository.findFileSourceById(sourceId) ?: continue
            val isReady = repository.verifySourceFile(source)
            if (isReady) {
                any = true
            }
        }
        return any
    }

    private fun updateFileSelection(selected: Map<Source, SyncState>) {
        // A folder counts as importing only when its file source has reached SyncState.Completed;
        // other states clear the flag.
        val selectedFiles = selected
            .filterKeys { it is Source.File }
            .filterValues { it is SyncState.Completed }
            .keys
            .mapTo(mutableSetOf()) { it.id }

        while (true) {
            val current = mutableState.value
            // With no folder list for SourceId.i there is nothing to mark, so the update is
            // dropped.
            val folders = current.sourceSetup[SourceId.i]?.fileFolders ?: return
            val updatedFolders = folders.map { folder ->
                val sourceId = folder.sourceInstanceId
                folder.copy(importing = sourceId != null && sourceId in selectedFiles)
            }
            // Returning when nothing changed avoids emitting an equal state and ends the loop.
            if (updatedFolders == folders) return
            val updatedState = current.copy(
                sourceSetup = OnboardingMappings.updateSourceState(
                    current.sourceSetup,
                    SourceId.i
                ) { current ->
                    current.withItems(updatedFolders, current.importOption)
                }
            )
            // Optimistic update: only publish if no other writer replaced the state since it was
            // read, otherwise loop and recompute from the fresher state so concurrent updates are
            // not lost.
            if (mutableState.compareAndSet(current, updatedState)) return
        }
    }

    private fun startObserving() {
        // Starting again while the collector is active is a no-op, so two collectors never run at
        // once.
        if (importJob?.isActive == true) return
        importJob = scope.launch {
            // collectLatest cancels handling of a previous batch when a newer one arrives, so only
            // the latest statuses are fully applied.
            repository.syncStates.collectLatest { updates ->
                updates.forEach { (source, status) ->
                    handleStatusUpdate(source, status)
                }
            }
        }
    }

    private fun resyncSource(sourceId: SourceId) {
        // These three ids are never reloaded through this path.
        if (sourceId == SourceId.i || sourceId == SourceId.k || sourceId == SourceId.l) return
        scope.launch {
            mutex.withLock {
                loadSource(sourceId)
            }
        }
    }

    private suspend fun loadSource(sourceId: SourceId): Boolean {
        // A source already cached is reported as loaded without asking the repository again.
        if (!sourcesById[sourceId].isNullOrEmpty()) return true
        if (sourceId !in state.value.selected) return false
        if (state.value.sourceStatuses[sourceId] is PreviewSourceStatus.Skipped) return false
        // A lookup that throws is treated the same as one that finds nothing: the load reports
        // false.
        val source = runCatching { repository.findSource(sourceId) }.getOrNull() ?: return false
        addSource(sourceId, source)
        return true
    }

    /**
     * Unlike loadSource, this skips the cache, selection and skipped checks and always queries the
     * repository.
     */
    private suspend fun loadSourceLocked(sourceId: SourceId): Boolean = mutex.withLock {
        val source = runCatching { repository.findSource(sourceId) }.getOrNull()
        if (source == null) false else {
            addSource(sourceId, source)
            true
        }
    }

    private suspend fun awaitSyncResult(): SourceSyncState {
        val result = repository.getNextStep()
        if (result is SourceSyncState.SyncStarted) {
            mutex.withLock {
                addSource(SourceId.k, result.source)
            }
        }
        return result
    }

}

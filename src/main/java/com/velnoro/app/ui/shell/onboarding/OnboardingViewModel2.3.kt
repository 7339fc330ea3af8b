package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.platform.restore.RestoreResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class OnboardingViewModel2(
    private val repository: OnboardingRepository,
    private val scope: CoroutineScope,
) : OnboardingActions {
    private var loadJob: Job? = null
    private var importJob: Job? = null
    private val sourcesById = mutableMapOf<SourceId, List<Source>>()
    private val filesById = mutableMapOf<Long, Source.File>()
    private var nextId = 0L
    private var started = false
    private val images = mutableListOf<ImageItem>()
    private val _state = MutableStateFlow(PreviewOnboardingUiState())

    // ---------------------------------------------------------------------
    // Page navigation
    // ---------------------------------------------------------------------
    override fun onRequestPermission() {
        if (state.value.stage != PreviewStage.Supporter) return
        loadPages(visibleSources(), reset = true)
    }

    // ---------------------------------------------------------------------
    // Source flow
    // ---------------------------------------------------------------------
    override fun onFolderChosen(message: String) {
        val id = currentSourceId() ?: return
        _state.update {
            it.copy(sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, id) {
                    sourceState ->
                withMessage(message, sourceState)
            })
        }
    }

    override fun onRefreshFolderPath() {
        if (!state.value.showsFolderPath) return
        val path = repository.currentFolderPath()
        _state.update { it.copy(folderPath = path) }
    }

    override fun onRequestFolderPath() {
        if (currentSourceId() != SourceId.Folder) return
        scope.launch {
            // A null path means no folder was picked, so state is left as is and no retry runs.
            val path = repository.requestFolderPath() ?: return@launch
            _state.update { it.copy(folderPath = path) }
            onRetry()
        }
    }

    override fun onCheckFolderPath() {
        // The folder picker opens only when access is missing; it stays closed when access already
        // exists.
        if (!repository.hasFolderAccess()) {
            onRequestFolderPath()
        }
    }

    override fun onFolderEnteredViaText(path: String) {
        val id = currentSourceId() ?: return
        _state.update {
            it.copy(sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, id) { sourceState ->
                    withName(path, sourceState)
                })
        }
    }

    override fun onFilesChosen(paths: List<String>) {
        val id = currentSourceId() ?: return
        // Picking files applies only to the local-files source; on any other source the paths are
        // ignored.
        if (id != SourceId.LocalFiles) return

        val currentItems = state.value.sourceSetup[id]?.fileFolders.orEmpty()
        // Only the entries beyond the existing ones are new
        val added = OnboardingVoucherSources.mergeLocalSources(currentItems, paths, nextId)
            .drop(currentItems.size)
        // canOpen is computed once per new entry here, before the items reach state, so later
        // changes in repository.isSyncingAccount do not touch entries already listed.
        val newItems = added.map { it.copy(canOpen = repository.isSyncingAccount(it.path)) }
        // Returning when nothing is new leaves nextId, state and the import queue untouched, so
        // choosing the same paths twice does nothing.
        if (newItems.isEmpty()) return

        // Ids come from nextId and grow with each entry, so the largest new id plus one stays
        // ahead of every id handed out; with new ids 4 and 5, nextId becomes 6.
        nextId = (newItems.maxOf { it.id } ) + 1

        _state.update {
            it.copy(sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, id) { sourceState ->
                    appendItems(newItems, sourceState)
                })
        }

        // Imports run under the mutex so a batch is processed in list order and never interleaves
        // with another batch or with the removal in onItemClicked.
        scope.launch {
            mutex.withLock {
                newItems.forEach { item ->
                    importItem(item)
                }
            }
        }
    }

    override fun onItemClicked(fileId: Long) {
        val id = currentSourceId() ?: return
        _state.update {
            it.copy(sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, id) { sourceState ->
                    removeById(fileId, sourceState)
                })
        }

        // The entry leaves the UI state right away, while filesById is changed only under the
        // mutex, so a pending import finishes before the removal runs.
        scope.launch {
            mutex.withLock {
                filesById.remove(fileId)?.let { importSource(it) }
            }
        }
    }

    override fun removeItem(fileId: Long) {
        val id = currentSourceId() ?: return
        val item = _state.value.sourceSetup[id]?.fileFolders?.firstOrNull { it.id == fileId } ?: return
        repository.setActiveAccount(item.path)
    }

    // ---------------------------------------------------------------------
    // Import progress + completion
    // ---------------------------------------------------------------------
    override fun setOnComplete(onComplete: () -> Unit) {
        // The refresh runs only while a cloud import is shown, and before the jobs are cancelled.
        if (state.value.cloudImport != null) {
            repository.refresh()
        }
        loadJob?.cancel()
        importJob?.cancel()
        repository.setOnCompleteListener(onComplete)
    }

    suspend fun checkRestore(path: String): CloudBackupStatus {
        // repository.reset() runs only on the first call over this instance's life, so a second
        // restore attempt does not wipe what the first one set up.
        startOnce()
        unloadAllSources()
        // A failed restore returns right away with the mapped failure kind, skipping the login
        // check.
        when (val result = repository.restoreBackup(path)) {
            RestoreResult.RestoreSuccess -> repository.hasCompletedSetup()
            is RestoreResult.Failed ->
                return CloudBackupStatus.Failure(OnboardingMappings.restoreFailureKind(result.failure))
        }

        // After a successful restore the outcome rests only on whether an account is logged in;
        // this mirrors restoreStatus().
        return if (repository.isLoggedIn()) {
            CloudBackupStatus.SuccessRestarting
        }
        else {
            CloudBackupStatus.FailureRestartFailed
        }
    }

    fun restoreStatus(): CloudBackupStatus {
        return if (repository.isLoggedIn()) {
            CloudBackupStatus.SuccessRestarting
        }
        else {
            CloudBackupStatus.FailureRestartFailed
        }
    }

    private fun startOnce() {
        if (started) return
        started = true
        repository.reset()
    }
}

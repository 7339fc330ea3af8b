package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.logging.AppLogger
import com.velnoro.app.ui.screens.sources.FileSourceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Covers importing and unloading onboarding file items and sources, and keeping the
// screen state in step with them.
// Members used here but declared elsewhere in the class:
//   fun getState(): StateFlow<PreviewOnboardingUiState>
//   fun startObserving()
//   suspend fun loadSource(id: SourceId): Boolean
//   fun updateItemFile(item: OnboardingFileFolder, file: Source.File, state: OnboardingFormState): OnboardingFormState
//   fun withoutItems(state: OnboardingFormState): OnboardingFormState
class OnboardingViewModel2 : OnboardingActions {
    private val repository: OnboardingSourceRepository
    private val scope: CoroutineScope
    private val connectedSources: LinkedHashSet<SourceId>
    private var importJob: Job? = null
    private val sourcesById: MutableMap<SourceId, List<Source>>
    private val filesById: MutableMap<Long, Source.File>
    private val mutex: Mutex
    private val imageItems: List<ImageItem>
    private val mutableState: MutableStateFlow<PreviewOnboardingUiState>

    private fun addSource(id: SourceId, source: Source) {
        val current = sourcesById[id].orEmpty()
        // Duplicate source ids under the same key are skipped, but observing restarts either way.
        if (current.none { it.id == source.id }) {
            sourcesById[id] = current + source
        }
        startObserving()
    }

    // Resolves the file behind a listed item once and attaches it to the files source.
    private suspend fun importFile(item: OnboardingFileFolder): Boolean {
        // An item already in filesById counts as imported, so repeated calls do not resolve or
        // save it twice.
        if (filesById.containsKey(item.id)) {
            return true
        }
        // Items no longer listed in the FILES setup are refused rather than attached.
        if (currentItems().none { it.id == item.id }) {
            return false
        }
        val type: FileSourceType = OnboardingMappings.toFileSourceType(item.importType)
        // A file the repository cannot resolve leaves state untouched and reports false.
        val file = repository.resolveFileSource(item.path, item.fileName, type) ?: return false
        filesById[item.id] = file
        mutableState.update { current ->
            current.copy(
                sourceSetup = OnboardingMappings.updateSourceState(current.sourceSetup, SourceId.FILES) { state ->
                    updateItemFile(item, file, state)
                }
            )
        }
        repository.saveSource(file)
        startObserving()
        return true
    }

    // Returns true when at least one listed item has an attached file.
    private suspend fun importAllFiles(): Boolean {
        for (item in currentItems()) {
            importFile(item)
        }
        // Failures of single items are ignored; the result is false only when no listed item has a
        // file, including when the list is empty.
        return currentItems().any { filesById.containsKey(it.id) }
    }

    private suspend fun prepareSource(id: SourceId): Boolean = when (id) {
        SourceId.FILES -> importAllFiles()
        // These sources need no preparation and always report ready.
        SourceId.CONTACTS, SourceId.BUILDABLES, SourceId.ADG -> true
        else -> loadSource(id)
    }

    private fun updateSourceResult(id: SourceId, result: PreviewSourceStatus?) {
        connectedSources.remove(id)
        mutableState.update { current ->
            current.copy(
                sourceStatuses = if (result == null) {
                    current.sourceStatuses - id
                } else {
                    current.sourceStatuses + (id to result)
                },
                sourceSetup = OnboardingMappings.updateSourceState(current.sourceSetup, id) { state ->
                    withoutItems(state)
                }
            )
        }
        // The unload runs later under the mutex, so the screen state and statuses change first
        // while sourcesById and filesById still hold their entries until the launched job runs.
        scope.launch {
            mutex.withLock {
                unloadSource(id)
            }
        }
    }

    private suspend fun unloadSource(id: SourceId) {
        // Each removed source is passed back to importSource, which saves it through the
        // repository and logs a failure instead of throwing, so one bad source does not stop the
        // rest.
        sourcesById.remove(id)?.forEach { importSource(it) }
        if (id == SourceId.FILES) {
            // A copy of the values is iterated because filesById is cleared right after.
            filesById.values.toList().forEach { importSource(it) }
            filesById.clear()
        }
    }

    private suspend fun unloadAllSources() {
        mutex.withLock {
            // Keys are copied first since unloadSource removes entries from sourcesById while this
            // loop runs.
            sourcesById.keys.toList().forEach { unloadSource(it) }
            // FILES is unloaded again on its own so filesById is emptied even when sourcesById has
            // no FILES entry.
            unloadSource(SourceId.FILES)
        }
    }

    private suspend fun importSource(source: Source) {
        runCatching { repository.saveSource(source) }
            .onFailure { error ->
                AppLogger.get().error("OnboardingProductionController", error) { "Undo failed for ${source.id}" }
            }
    }

    private fun currentItems(): List<OnboardingFileFolder> {
        val state = getState().value.sourceSetup[SourceId.FILES]
        return state?.fileFolders.orEmpty()
    }
}

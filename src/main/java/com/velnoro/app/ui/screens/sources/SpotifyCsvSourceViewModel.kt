/*
 * Drives a screen for importing CSV files as sources. The user picks a file, which is matched to
 * an existing source by path or created as a new one, then handed to the background sync service.
 * The screen lists each imported source with its tags and track count. After any action, sync
 * event or change to the tick interval setting, the whole list is rebuilt from the platform
 * repository, with per-source progress taken from an in-memory map keyed by source id. The UI
 * reads everything through the single ScreenState flow.
 */
package com.velnoro.app.ui.screens.sources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import arrow.core.getOrElse
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.file.FileSelectionResult
import com.velnoro.p3.data.file.chooseCsvFile
import com.velnoro.p3.domain.core.PlatformRepository
import com.velnoro.p3.domain.core.SettingKeys
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.spotifycsv.SpotifyCsvImporter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpotifyCsvSourceViewModel(
    private val sourceRepository: TagRepository,
    private val platformRepository: PlatformRepository,
    private val syncService: BackgroundSyncService,
    private val spotifyCsvImporter: SpotifyCsvImporter,
    private val analytics: AnalyticsTracker,
    private val flags: SourceObserver,
    private val fileChooser: suspend () -> FileSelectionResult = ::chooseCsvFile,
) : ViewModel() {
    /**
     * Private writable backing flow; only this class changes the screen state, and the UI sees the
     * read-only view below.
     */
    private val mutableState = MutableStateFlow(ScreenState())
    val state: StateFlow<ScreenState> = mutableState.asStateFlow()
    /**
     * Runs list loads, and gives each load a way to check whether it is still the current one.
     */
    private val importResetter = LatestJobRunner()
    /**
     * Progress for each source, keyed by source id; kept only in memory and read when rows are
     * built, so a source with no entry shows as Imported.
     */
    private val importStatuses = MutableStateFlow<Map<Long, ImportStatus>>(emptyMap())

    init {
        // The first list load begins at construction, while ScreenState still reports
        // isLoadingTags true from its default.
        loadImports()
        observeSyncStatus()
        observeFlags()
    }

    fun pickCsvFile() {
        loadCsv(source = null)
    }

    fun importCsv(source: Source.SpotifyCsv) {
        loadCsv(source = source)
    }

    /**
     * Disables the source instead of removing it, then reloads so the row reflects the new state.
     */
    fun disconnect(source: Source.SpotifyCsv) {
        viewModelScope.launch {
            platformRepository.disable(source.id)
            analytics.track(name = "platform.disconnected", props = mapOf("platform" to "spotify_csv"))
            reloadImports()
        }
    }

    fun forgetSource(source: Source.SpotifyCsv) {
        viewModelScope.launch {
            // The runner's generation is bumped before the source is removed and its status
            // dropped, and the reload comes last.
            importResetter.incrementGeneration()
            syncService.removeSource(source)
            importStatuses.update { it - source.id }
            reloadImports()
        }
    }

    /**
     * A null source means the file is not yet tied to an import; re-importing passes the existing
     * source so the file goes to that source.
     */
    private fun loadCsv(source: Source.SpotifyCsv?) {
        viewModelScope.launch {
            mutableState.update { it.copy(isPickingFile = true, errorMessage = null) }
            val result = try {
                fileChooser()
            } finally {
                mutableState.update { it.copy(isPickingFile = false) }
            }
            val selected = when (result) {
                // A cancelled pick ends quietly, with no error message.
                FileSelectionResult.Cancelled -> return@launch
                is FileSelectionResult.FileSelectionError -> {
                    mutableState.update { it.copy(errorMessage = result.message) }
                    return@launch
                }
                is FileSelectionResult.FileSelected -> result
            }

            // Ends with an error when there is no source and neither a match nor a new one could
            // be found.
            val actualSource = source ?: findOrCreateSource(selected)
            if (actualSource == null) {
                mutableState.update { it.copy(errorMessage = "Couldn't create the import.") }
                return@launch
            }
            analytics.track(name = "platform.connected", props = mapOf("platform" to "spotify_csv"))
            // The status is set to Importing before the import starts, so a reload during the
            // import shows "Reading file" with an unknown total.
            importStatuses.update { it + (actualSource.id to ImportStatus.Importing(message = "Reading file", done = 0, total = null)) }
            syncService.importFile(actualSource, selected.path)
            reloadImports()
        }
    }

    /**
     * Returns the existing source whose rootPath equals the chosen path, so picking the same file
     * twice reuses one source. Otherwise it creates a new one, and a failed create becomes null.
     */
    private suspend fun findOrCreateSource(selected: FileSelectionResult.FileSelected): Source.SpotifyCsv? {
        val existing = platformRepository.getByType(SourceType.SPOTIFY_CSV)
            .mapNotNull { it.source as? Source.SpotifyCsv }
            .firstOrNull { it.rootPath == selected.path }
        if (existing != null) return existing
        return platformRepository.createSpotifyCsv(name = selected.name, path = selected.path).getOrNull()
    }

    private fun observeFlags() {
        viewModelScope.launch {
            // Reloads on every value emitted for the tick interval setting.
            flags
                .observe(key = SettingKeys.TickInterval.key)
                .collect { reloadImports() }
        }
    }

    private fun observeSyncStatus() {
        viewModelScope.launch {
            syncService
                .observeSyncStates()
                .collect { statuses ->
                    val mapped = statuses
                        .filterKeys { it is Source.SpotifyCsv }
                        .mapKeys { it.key.id }
                        .mapValues { fromSyncEvent(event = it.value) }
                    // Statuses for other source types are filtered out. With events for CSV source
                    // 7 and for one source of another type, only {7: status} is merged, replacing
                    // any old entry for 7 and keeping the rest. An event holding no CSV sources
                    // causes no reload.
                    if (mapped.isNotEmpty()) {
                        importStatuses.update { it + mapped }
                        reloadImports()
                    }
                }
        }
    }

    private fun loadImports() {
        // isCurrent() turns false once a newer load has started; stale loads stop early.
        importResetter.launchLatest(
            scope = viewModelScope,
        ) { isCurrent ->
            if (!isCurrent()) return@launchLatest
            mutableState.update { current ->
                current.copy(isLoadingTags = true)
            }

            val sources = platformRepository
                .getByType(SourceType.SPOTIFY_CSV)
                .mapNotNull { it.source as? Source.SpotifyCsv }

            if (!isCurrent()) return@launchLatest

            val rows = sources.map { source ->
                val tags = sourceRepository
                    .getAllTagsForSource(source = source)
                    .getOrElse { emptyList() }
                // Track count falls back to 0 when stats fail or yield null.
                val trackCount = sourceRepository
                    .getStats(source = source)
                    .getOrNull()
                    ?.trackCount()
                    ?: 0
                SpotifyCsvImportRow(
                    source = source,
                    lists = tags,
                    trackCount = trackCount,
                    progress = importStatuses.value[source.id] ?: ImportStatus.Imported,
                )
            }

            if (!isCurrent()) return@launchLatest

            // tags joins every row's lists in row order.
            mutableState.update { current ->
                current.copy(
                    imports = rows,
                    tags = rows.flatMap { it.lists },
                    isLoadingTags = false,
                )
            }
        }
    }

    /**
     * Every caller goes through loadImports and its latest-load runner.
     */
    private fun reloadImports() {
        loadImports()
    }

    data class ScreenState(
        val imports: List<SpotifyCsvImportRow> = emptyList(),
        val isPickingFile: Boolean = false,
        val errorMessage: String? = null,
        val tags: List<Tag> = emptyList(),
        val isLoadingTags: Boolean = true,
    ) {
        /**
         * Derived from imports, so it cannot disagree with the list.
         */
        val hasImports: Boolean
            get() = imports.isNotEmpty()
    }
}

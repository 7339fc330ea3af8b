package com.velnoro.p3.ui.screens.sources.itunes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.file.FileMetadata
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.SettingKeys
import com.velnoro.p3.domain.core.SettingsStore
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.app.ui.screens.sources.LatestJobRunner
import com.velnoro.app.ui.screens.sources.disableSourcesOfType
import com.velnoro.app.ui.screens.sources.findSource
import com.velnoro.p3.platform.itunes.ITunesErrorMapper
import com.velnoro.p3.platform.itunes.ITunesException
import com.velnoro.p3.platform.itunes.ITunesLibraryAccess
import com.velnoro.p3.platform.itunes.ITunesLibraryReader
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

/**
 * Screen model for the iTunes source: it merges BackgroundSyncService flows, SourceRepository
 * records and ITunesLibraryAccess checks into one ScreenState, and its public methods connect,
 * resync or disable the source.
 */
class ITunesSourceViewModel(
    private val tagRepository: TagRepository,
    private val syncService: BackgroundSyncService,
    private val sourceRepository: SourceRepository,
    private val analytics: AnalyticsTracker,
    private val libraryReader: ITunesLibraryReader,
    private val libraryAccess: ITunesLibraryAccess,
    private val settingsStore: SettingsStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {

    /**
     * Immutable snapshot for the screen, replaced through _state.update and copy so that
     * concurrent writers each change only their own fields.
     */
    data class ScreenState(
        val libraryPath: String? = null,
        val tags: List<Tag> = emptyList(),
        val isLoadingTags: Boolean = true,
        val syncState: SyncState? = null,
        val sourceInstance: Source.ITunes? = null,
        val sourceStatus: SourceStatus? = null,
        val isConnecting: Boolean = false,
        val connectError: String? = null,
        val exportRequired: Boolean = false,
        val exportPath: String? = null,
    ) {
        /**
         * A null sourceStatus still counts as connected once a source instance exists, because
         * null is neither Disabled nor Unauthorised.
         */
        val isSourceConnected: Boolean
            get() = sourceInstance != null &&
                sourceStatus != SourceStatus.Disabled &&
                sourceStatus != SourceStatus.Unauthorised

        /**
         * Non-null only when the sync state is a CompletedState whose fileRef is a FileMetadata;
         * any other state or reference type gives null.
         */
        val libraryFileSource: FileMetadata?
            get() = (syncState as? SyncState.CompletedState)?.fileRef as? FileMetadata

        val isBusy: Boolean
            get() = isConnecting || syncState is SyncState.Completed

        /**
         * Keeps only tags whose platformListKind is ITUNES_LIBRARY, out of all tags loaded for the
         * source.
         */
        val iTunesTags: List<Tag>
            get() = tags.filter { it.platformListKind == PlatformListKinds.ITUNES_LIBRARY }

        /** True when an export is required but the library path is not an XML export. */
        val needsExport: Boolean
            get() = exportRequired && isSourceConnected && libraryPath?.endsWith(".xml", ignoreCase = true) != true

        /** The library path, or a generic label when it is blank. */
        val displayName: String
            get() = libraryPath?.takeIf { it.isNotBlank() } ?: "Music app library"
    }

    /**
     * exportRequired is read from libraryAccess once, at construction, and is not refreshed
     * afterwards.
     */
    private val _state = MutableStateFlow(ScreenState(exportRequired = libraryAccess.isExportRequired))
    val state: StateFlow<ScreenState> = _state.asStateFlow()
    private val flowLauncher = LatestJobRunner()

    init {
        // Emits whenever either sync flow emits and picks the first sync entry keyed by a
        // Source.ITunes; if there are several, only that first one is used.
        combine(
            syncService.syncStates,
            syncService.sourceInfos,
        ) { syncStates, sourceInfos ->
            val iTunesSync = syncStates.entries.firstOrNull { it.key is Source.ITunes }
            val iTunesSource = iTunesSync?.key as? Source.ITunes
            val syncState = iTunesSync?.value
            // The source info is matched by id rather than by key equality, so an entry in
            // sourceInfos with the same id is found even if its key is a different instance.
            val iTunesInfo = syncStates.keys
                .firstOrNull { it is Source.ITunes && iTunesSource?.id == it.id }
                ?.let { sourceInfos.entries.firstOrNull { (k, _) -> k.id == it.id }?.value }
            Triple(iTunesSource, syncState, iTunesInfo)
        }.onEach { (iTunesSource, syncState, iTunesInfo) ->
            _state.update { current ->
                current.copy(
                    syncState = syncState,
                    sourceInstance = iTunesSource ?: current.sourceInstance,
                    sourceStatus = if (current.sourceStatus == SourceStatus.Disabled) {
                        SourceStatus.Disabled
                    } else {
                        // A missing info entry or null status keeps the current status.
                        iTunesInfo?.status ?: current.sourceStatus
                    },
                )
            }

            // Each completed sync reloads tags, because the sync may have created or changed them.
            if (syncState is SyncState.CompletedState) {
                loadTags()
            }
        }.launchIn(viewModelScope)

        viewModelScope.launch {
            // Every emission of the tick interval setting, including the first value collected,
            // triggers a tag reload.
            settingsStore.observe(SettingKeys.TICK_INTERVAL).collect { loadTags() }
        }

        viewModelScope.launch { refreshSources() }
    }

    /**
     * Loads the stored ITunes source and its ITunesFile companion on ioDispatcher and copies them
     * into state.
     */
    private suspend fun refreshSources() {
        val (iTunesInfo, fileInfo) = withContext(ioDispatcher) {
            val iTunes = sourceRepository.getByType(SourceType.ITunes).firstOrNull()
            iTunes to sourceRepository.getByType(SourceType.ITunesFile).firstOrNull()
        }
        // Without a stored ITunes source, the state is left untouched and no tags are loaded.
        if (iTunesInfo == null) return
        _state.update { current ->
            if (current.sourceStatus == SourceStatus.Disabled) {
                // A source already marked Disabled in state is not overwritten by the stored
                // record.
                current
            } else {
                current.copy(
                    libraryPath = (fileInfo?.source as? Source.File.ITunesFile)?.rootPath.orEmpty().ifBlank { null },
                    sourceInstance = iTunesInfo.source as? Source.ITunes,
                    sourceStatus = iTunesInfo.status,
                )
            }
        }
        loadTags()
    }

    fun refreshLibraryPath() {
        viewModelScope.launch {
            resolveLibraryPath()
        }
    }

    private suspend fun resolveLibraryPath() {
        // If no path is available, nothing changes; otherwise the path is shown as exportPath and
        // passed to connectLibrary.
        val path = libraryAccess.libraryPath() ?: return
        _state.update { current -> current.copy(exportPath = path) }
        connectLibrary(path)
    }

    fun initialize() {
        viewModelScope.launch {
            // Without an export requirement, the library is connected with a null path, so
            // connectLibrary reads the location from the library snapshot.
            if (!libraryAccess.isExportRequired) {
                // Where no library file is where iTunes keeps it, the user locates it (the page's picker).
                if (!withContext(ioDispatcher) { libraryAccess.isLibraryAvailable() } && libraryAccess.libraryPath() == null) return@launch
                connectLibrary(path = null)
                return@launch
            }
            // In export mode, a stored path takes priority over probing access.
            val stored = withContext(ioDispatcher) { libraryAccess.storedLibraryPath() }
            if (stored != null) {
                connectLibrary(path = stored)
                return@launch
            }
            val hasAccess = withContext(ioDispatcher) { libraryAccess.isLibraryAvailable() }
            // resolveLibraryPath runs only when the library is not available; when it is available
            // the library is connected directly.
            if (!hasAccess) {
                resolveLibraryPath()
            } else {
                connectLibrary(path = libraryAccess.libraryFile().path)
            }
        }
    }

    fun readLibraryPath() {
        // This does nothing unless an export is required.
        if (!libraryAccess.isExportRequired) return
        viewModelScope.launch {
            val path = withContext(ioDispatcher) { libraryAccess.storedLibraryPath() }
            _state.update { it.copy(exportPath = path) }
        }
    }

    fun resync() {
        val iTunes = _state.value.sourceInstance
        // A direct resync needs both a known instance and a connected status; otherwise the full
        // initialize flow runs again to reconnect.
        if (iTunes != null && _state.value.isSourceConnected) {
            viewModelScope.launch { syncService.resyncSource(iTunes) }
        } else {
            initialize()
        }
    }

    /**
     * Disables both stored source types and marks the state Disabled, but, unlike
     * disconnectSource, it does not remove the source from the sync service.
     */
    fun refreshSourceTypes() {
        viewModelScope.launch {
            withContext(ioDispatcher) {
                listOf(SourceType.ITunes, SourceType.ITunesFile).forEach { type ->
                    disableSourcesOfType(sourceRepository, type)
                }
            }
            markDisabled()
        }
    }

    fun disconnectSource() {
        viewModelScope.launch {
            // The generation is bumped before and after the removal, and loadTags writes results
            // only while its isCurrent check holds.
            flowLauncher.incrementGeneration()
            // Looks up the stored ITunes source against the current instance; if none is found,
            // the sync service is left untouched, but the records are still disabled.
            findSource(sourceRepository, SourceType.ITunes, _state.value.sourceInstance)?.let { source ->
                syncService.removeSource(source)
            }
            withContext(ioDispatcher) {
                listOf(SourceType.ITunes, SourceType.ITunesFile).forEach { type ->
                    disableSourcesOfType(sourceRepository, type)
                }
            }
            flowLauncher.incrementGeneration()
            markDisabled()
        }
    }

    /**
     * Keeps sourceInstance and tags; isSourceConnected still turns false because the status
     * becomes Disabled.
     */
    private fun markDisabled() {
        _state.update {
            it.copy(
                libraryPath = null,
                sourceStatus = SourceStatus.Disabled,
                isConnecting = false,
                connectError = null,
            )
        }
    }

    private fun loadTags() {
        // Goes through flowLauncher so that overlapping reloads from sync completions, setting
        // changes and refreshes are coordinated by LatestJobRunner.
        flowLauncher.launchLatest(viewModelScope) { isCurrent ->
            if (!isCurrent()) return@launchLatest
            _state.update { it.copy(isLoadingTags = true) }
            val iTunes = _state.value.sourceInstance
            val tags = if (iTunes != null) {
                withContext(ioDispatcher) {
                    // A failed Result is treated like an empty tag list, not as an error.
                    tagRepository.getAllTagsForSource(iTunes).getOrNull()
                } ?: emptyList()
            } else {
                emptyList()
            }
            if (isCurrent()) {
                _state.update { it.copy(tags = tags, isLoadingTags = false) }
            }
        }
    }

    /**
     * The path may be null, in which case the location is taken from the library snapshot; a blank
     * snapshot location also leaves the path null.
     */
    private suspend fun connectLibrary(path: String?) {
        analytics.track(
            "platform.connect_started",
            mapOf("platform" to "itunes"),
        )
        _state.update { it.copy(isConnecting = true, connectError = null) }
        try {
            val (iTunes, libraryPath) = withContext(ioDispatcher) {
                // Either getOrCreate failure throws ITunesException, which the catch below turns
                // into connectError and a mapped analytics error code.
                val source = sourceRepository.getOrCreateITunes().getOrNull()
                    ?: throw ITunesException("Could not create the iTunes source")
                val file = sourceRepository.getOrCreateITunesFile().getOrNull()
                    ?: throw ITunesException("Could not create the iTunes file companion")
                val resolvedPath = path ?: libraryReader.readSnapshot().libraryLocation?.takeIf { it.isNotBlank() }
                // The root path is stored on both the ITunes source and its file companion only
                // when a path was resolved; the source is marked Active either way.
                if (resolvedPath != null) {
                    sourceRepository.updateRootPath(source.id, resolvedPath)
                    sourceRepository.upsert(file.copy(rootPath = resolvedPath))
                }
                source to resolvedPath
            }
            _state.update {
                it.copy(
                    libraryPath = libraryPath,
                    sourceInstance = iTunes,
                    sourceStatus = SourceStatus.Active,
                    isConnecting = false,
                )
            }
            analytics.track(
                "platform.connected",
                mapOf("platform" to "itunes"),
            )
            // Sync starts only after state already shows the source as Active, so the combined
            // sync flow sees a non-disabled status to update.
            syncService.startSync(iTunes)
        } catch (e: Exception) {
            analytics.track(
                "platform.connect_failed",
                mapOf(
                    "platform" to "itunes",
                    "error_domain" to "itunes_library",
                    "error_code" to ITunesErrorMapper.map(e).code,
                ),
            )
            _state.update {
                // Uses the exception message when present, otherwise a fixed fallback text.
                it.copy(isConnecting = false, connectError = e.message ?: "Could not read the iTunes library.")
            }
        }
    }
}

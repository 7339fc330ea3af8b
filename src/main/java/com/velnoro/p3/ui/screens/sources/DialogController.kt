/*
 * Backs the Rekordbox sources dialog by keeping one ScreenState in a StateFlow that the UI reads,
 * fed from three paths: library-path connection, tag loading and the combined sync-service flows.
 * On creation it restores the saved library path if the device supports Rekordbox, loads tags, and
 * then reloads tags whenever a sync reaches a completed state or the tick-interval setting emits.
 * Tag loads run through LatestJobRunner, and each state write first checks isCurrent, so a
 * superseded load stops writing; disconnecting raises the generation to cut off loads still
 * running. A library path goes through the connector, then optionally the loader's confirmation,
 * before it is saved and a resync may start.
 */
package com.velnoro.p3.ui.screens.sources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.velnoro.app.ui.screens.sources.LatestJobRunner
import com.velnoro.app.ui.screens.sources.disableSourcesOfType
import com.velnoro.app.ui.screens.sources.findSource
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.file.FileMetadata
import com.velnoro.p3.data.file.FileSelection
import com.velnoro.p3.data.file.pickFile
import com.velnoro.p3.data.file.pickFolder
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.RekordboxRepository
import com.velnoro.p3.domain.core.SettingKeys
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceDeviceSupport
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.deviceSupport
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.connect.ConnectionChoice
import com.velnoro.p3.platform.rekordbox.DefaultRekordboxConnector
import com.velnoro.p3.platform.rekordbox.RekordboxConnector
import com.velnoro.p3.platform.rekordbox.RekordboxLibrary
import com.velnoro.p3.platform.rekordbox.RekordboxLoader
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * hasRekordboxAccess defaults to whether the Rekordbox source type reports Supported device
 * support; when it is false the saved library path is never restored at startup, so libraryPath
 * stays null until the user picks a folder.
 */
class DialogController(
    private val preferences: PreferencesRepository,
    private val sourceRepository: TagRepository,
    private val syncService: BackgroundSyncService,
    private val rekordboxRepository: RekordboxRepository,
    private val analytics: AnalyticsTracker,
    private val sourceObserver: SourceObserver,
    private val rekordboxLoader: RekordboxLoader,
    private val rekordboxConnector: RekordboxConnector = DefaultRekordboxConnector(),
    private val hasRekordboxAccess: Boolean = SourceType.Rekordbox.deviceSupport() == SourceDeviceSupport.Supported
) : ViewModel() {
    
    /**
     * Immutable snapshot of the dialog; every change goes through copy inside stateFlow.update, so
     * concurrent coroutines each apply their change to the latest value.
     */
    data class ScreenState(
        val libraryPath: String? = null,
        val isLibraryPathValid: Boolean = false,
        val libraryPathErrorText: String? = null,
        val tags: List<Tag> = emptyList(),
        val isLoadingTags: Boolean = true,
        val hasLoadedTagsOnce: Boolean = false,
        val syncState: SyncState? = null,
        val sourceInstance: Source.Rekordbox? = null,
        val sourceStatus: SourceStatus? = null,
    ) {
        val isLibraryPathMissing: Boolean
            get() = !isLibraryPathValid

        val libraryPathOrDefault: String
            get() = libraryPath ?: "Select Rekordbox library folder..."

        val isSyncInProgress: Boolean
            get() = syncState is SyncState.Completed

        val isSourceUsable: Boolean
            get() {
                // Unauthorised is rejected first; otherwise a source is usable when an instance
                // exists and its status is not Disabled, so an instance with a null status still
                // counts as usable.
                if (sourceStatus == SourceStatus.Unauthorised) return false
                return sourceInstance != null && sourceStatus != SourceStatus.Disabled
            }

        /**
         * Yields null unless the sync state is CompletedState and its result has this type;
         * platformSyncState below reads the same result.
         */
        val fileSyncState: FileMetadata?
            get() = (syncState as? SyncState.CompletedState)?.result as? FileMetadata

        val platformSyncState: FileSelection?
            get() = (syncState as? SyncState.CompletedState)?.result as? FileSelection

        /**
         * Tags whose platformListKind matches neither default kind stay in tags but appear in
         * neither this list nor collectionTags.
         */
        val playlistTags: List<Tag>
            get() = tags.filter { it.platformListKind == PlatformListKinds.PlatformListKindDefaults.playlist() }

        val collectionTags: List<Tag>
            get() = tags.filter { it.platformListKind == PlatformListKinds.PlatformListKindDefaults.collection() }
    }

    private val stateFlow = MutableStateFlow(ScreenState())
    val state: StateFlow<ScreenState> = stateFlow.asStateFlow()

    /**
     * Shared by reloadTags and disconnectRekordbox; raising its generation makes isCurrent return
     * false for loads already running.
     */
    private val jobQueue = LatestJobRunner()

    init {
        if (hasRekordboxAccess) {
            restoreLibraryPath()
        }
        reloadTags()

        // Track the Rekordbox source together with its sync state and status.
        combine(
            syncService.observeSyncStates(),
            syncService.observeSourceInfo(),
        ) { sources, allSources ->
            val instance = sources.firstNotNullOfOrNull { (source, syncState) ->
                (source as? Source.Rekordbox)?.let { rekordbox -> rekordbox to syncState }
            }
            // Status is found by matching the Rekordbox source's id against the source-info map
            // and taking the first match; with no Rekordbox source, all three values are null and
            // the state fields are cleared.
            val info = instance?.first?.let { rekordbox ->
                allSources.entries.firstOrNull { it.key.id == rekordbox.id }?.value
            }

            Triple(instance?.first, instance?.second, info)
        }.onEach { (instance, syncState, info) ->
            stateFlow.update { currentState ->
                currentState.copy(
                    sourceInstance = instance,
                    syncState = syncState,
                    sourceStatus = info?.status,
                )
            }

            // Every emission that carries a CompletedState triggers another tag load, including
            // emissions caused only by a source-info change.
            if (syncState is SyncState.CompletedState) {
                reloadTags()
            }
        }.launchIn(viewModelScope)

        viewModelScope.launch {
            // Each value emitted for the tick-interval setting key reloads the tags.
            sourceObserver.observe(SettingKeys.TickInterval.key())
                .collect {
                    reloadTags()
                }
        }
    }

    fun restoreLibraryPath() {
        viewModelScope.launch {
            // A blank saved path counts as unset and falls back to the default; since
            // isUserSelected stays false, a failed connect here shows no error text.
            val savedPath = preferences.rekordboxLibraryPath.ifBlank { null }
                ?: PreferencesRepository.defaultRekordboxLibraryPath()
            connectLibrary(savedPath)
        }
    }

    fun reloadTags() {
        // isCurrent is checked before each state write, so a load replaced by a newer one or cut
        // off by a disconnect leaves the state alone.
        jobQueue.launchLatest(viewModelScope) { isCurrent ->
            if (!isCurrent()) return@launchLatest
            stateFlow.update { it.copy(isLoadingTags = true) }
            // On Left the existing tags are kept, but the loading flags below are still cleared.
            when (val result = sourceRepository.getTags()) {
                is Either.Left -> Unit
                is Either.Right -> {
                    if (!isCurrent()) return@launchLatest
                    stateFlow.update {
                        // Keeps only tags from the six Rekordbox-family source kinds, the same six
                        // that refreshPlatformSources disables, sorted by name.
                        it.copy(
                            tags = result.value
                                .filter { tag ->
                                    when (tag.source.source) {
                                        is Source.Rekordbox,
                                        is Source.File.RekordboxFile,
                                        is Source.RekordboxSoundcloud,
                                        is Source.RekordboxTidal,
                                        is Source.RekordboxBeatport,
                                        is Source.RekordboxBeatsource,
                                        -> true
                                        else -> false
                                    }
                                }
                                .sortedBy { it.name }
                        )
                    }
                }
            }
            if (!isCurrent()) return@launchLatest
            stateFlow.update {
                it.copy(
                    isLoadingTags = false,
                    hasLoadedTagsOnce = true,
                )
            }
        }
    }

    fun selectLibraryFolder() {
        viewModelScope.launch {
            val folder = pickFolder()
            val rawPath = pickFile(folder)
            if (rawPath.isNotBlank()) {
                // Removes a trailing master.db file name, then any trailing slashes:
                // "/music/rekordbox/master.db" and "/music/rekordbox/" both become
                // "/music/rekordbox". A blank result does nothing.
                val normalised = rawPath.removeSuffix("/master.db").trimEnd('/')
                connectLibrary(normalised, isUserSelected = true, loadLibrary = true)
            }
        }
    }

    /**
     * Only a user pick passes loadLibrary, so only then is the loader asked to confirm; restores
     * and the disconnect path default to KeepExisting, which never starts a resync.
     */
    private suspend fun connectLibrary(path: String, isUserSelected: Boolean = false, loadLibrary: Boolean = false) {
        when (val result = rekordboxConnector.connect(path)) {
            is RekordboxLibrary.ConnectResultConnected -> {
                val decision = if (loadLibrary) {
                    rekordboxLoader.confirmConnection(result.path)
                } else {
                    ConnectionChoice.KeepExisting
                }
                // Cancel returns before anything is saved, leaving both the preferences and the
                // screen state unchanged.
                if (decision == ConnectionChoice.Cancel) return
                // Saves and shows the path returned by the connector, which may differ from the
                // path passed in.
                preferences.setRekordboxLibraryPath(result.path)

                // Resync an already usable source unless the existing data is kept.
                val rekordboxSource = stateFlow.value.sourceInstance.takeIf {
                    stateFlow.value.isSourceUsable
                }
                // A resync starts only when the current source is usable and the user chose
                // something other than KeepExisting.
                if (rekordboxSource != null && decision != ConnectionChoice.KeepExisting) {
                    syncService.startSync(rekordboxSource)
                }
                stateFlow.update {
                    it.copy(
                        libraryPath = result.path,
                        isLibraryPathValid = true,
                        libraryPathErrorText = null,
                    )
                }
            }
            is RekordboxLibrary.ConnectResultFailed -> {
                // The failed path is still shown but marked invalid; error text appears only for a
                // user pick, so failed restores stay silent.
                stateFlow.update {
                    it.copy(
                        libraryPath = result.path,
                        isLibraryPathValid = false,
                        libraryPathErrorText = if (isUserSelected) result.errorText else null,
                    )
                }
            }
        }
    }

    fun connectRekordbox() {
        val state = stateFlow.value
        // Does nothing without a valid path, so syncOrConnect falling through here also does
        // nothing in that case.
        if (!state.isLibraryPathValid) return

        analytics.track("platform.connect_started", mapOf("platform" to "rekordbox"))

        viewModelScope.launch {
            // Reads the path again inside the coroutine, because the state may have changed since
            // the check above.
            val path = stateFlow.value.libraryPath ?: return@launch

            val decision = rekordboxLoader.confirmConnection(path)
            if (decision == ConnectionChoice.Cancel) return@launch
            
            // getOrNull turns any repository failure into null, which is always reported with the
            // filesystem error domain.
            val connectedSource = rekordboxRepository.getOrCreateRekordbox().getOrNull()
            if (connectedSource != null) {
                analytics.track("platform.connected", mapOf("platform" to "rekordbox"))
                syncService.startSync(connectedSource)
            } else {
                analytics.track("platform.connect_failed", mapOf("platform" to "rekordbox", "error_domain" to "filesystem"))
            }
        }
    }

    fun refreshPlatformSources() {
        viewModelScope.launch {
            // Disables the six source types one after another inside a single coroutine.
            listOf(
                SourceType.Rekordbox,
                SourceType.RekordboxFile,
                SourceType.RekordboxSoundcloud,
                SourceType.RekordboxTidal,
                SourceType.RekordboxBeatport,
                SourceType.RekordboxBeatsource,
            ).forEach { sourceType ->
                disableSourcesOfType(
                    repository = rekordboxRepository,
                    type = sourceType,
                )
            }
        }
    }

    fun syncOrConnect() {
        // A usable source is synced at once; otherwise the connect flow runs, which needs a valid
        // library path.
        if (stateFlow.value.isSourceUsable) {
            stateFlow.value.sourceInstance?.let { instance ->
                viewModelScope.launch {
                    syncService.syncNow(instance)
                }
            }
        } else {
            connectRekordbox()
        }
    }

    fun disconnectRekordbox() {
        viewModelScope.launch {
            // Raising the generation before and after the removal marks stale both loads already
            // running and any load started during the removal, such as one triggered by the sync
            // flows, so none can refill the tags cleared below.
            jobQueue.incrementGeneration()
            val rekordboxSource = findSource(
                repository = rekordboxRepository,
                type = SourceType.Rekordbox,
                source = stateFlow.value.sourceInstance,
            )
            // If no Rekordbox source is found, only the state reset at the end runs and the
            // library path is left as it is.
            if (rekordboxSource != null) {
                syncService.removeSource(rekordboxSource)
                preferences.setRekordboxLibraryPath(PreferencesRepository.defaultRekordboxLibraryPath())
                // Reconnects to the default path as a non-user action, so a failure there shows no
                // error text.
                connectLibrary(PreferencesRepository.defaultRekordboxLibraryPath())
            }
            jobQueue.incrementGeneration()
            // hasLoadedTagsOnce is left as it was, so the screen can tell an emptied list from one
            // that never loaded.
            stateFlow.update {
                it.copy(
                    libraryPathErrorText = null,
                    tags = emptyList(),
                    isLoadingTags = false,
                )
            }
        }
    }
}

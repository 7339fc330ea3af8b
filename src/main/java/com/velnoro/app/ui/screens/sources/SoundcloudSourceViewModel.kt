package com.velnoro.app.ui.screens.sources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.file.FileMetadata
import com.velnoro.p3.data.file.FileSelection
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.SettingKeys
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.soundcloud.SoundcloudApi
import com.velnoro.p3.platform.soundcloud.auth.SoundcloudAuthManager
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.tangle.platform.AuthState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The SoundCloud page: the account's sign-in, its lists, and its sync. */
class SoundcloudSourceViewModel(
    private val soundCloudSource: SoundcloudAuthManager,
    private val soundCloudAccountApi: SoundcloudApi,
    private val preferences: PreferencesRepository,
    private val tagRepository: TagRepository,
    private val syncOrchestrator: BackgroundSyncService,
    private val sourceRepository: SourceRepository,
    private val analytics: AnalyticsTracker,
    private val sourceObserver: SourceObserver,
) : ViewModel() {

    data class ScreenState(
        override val authState: AuthState = AuthState.Disconnected,
        override val username: String? = null,
        override val tags: List<Tag> = emptyList(),
        override val isLoadingTags: Boolean = true,
        override val syncState: SyncState? = null,
        val sourceInstance: Source.Soundcloud? = null,
    ) : SourceItem2 {
        /** What the last finished sync read, and what it wrote back. */
        val localFile: FileMetadata? get() = (syncState as? SyncState.CompletedState)?.result as? FileMetadata
        val remoteFile: FileSelection? get() = (syncState as? SyncState.CompletedState)?.result as? FileSelection

        override val isOffline: Boolean get() = syncState is SyncState.Offline
    }

    private val mutableState = MutableStateFlow(ScreenState())
    val state: StateFlow<ScreenState> = mutableState.asStateFlow()
    private val syncLauncher = LatestJobRunner()

    private val connectionManager = PlatformConnectionMonitor(
        soundCloudSource.authState(),
        viewModelScope,
        analytics,
        "soundcloud",
        { authState -> mutableState.update { it.copy(authState = authState) } },
        { loadUser() },
        { withSoundcloudSource(syncOrchestrator::startSyncAfterConnect) },
        { mutableState.update { it.copy(username = null) } },
    )

    init {
        loadTags()
        syncOrchestrator.observeSyncStates()
            .map { states -> states.entries.firstOrNull { it.key is Source.Soundcloud } }
            .onEach { entry ->
                mutableState.update { it.copy(syncState = entry?.value, sourceInstance = entry?.key as? Source.Soundcloud) }
                if (entry?.value is SyncState.CompletedState) loadTags()
            }
            .launchIn(viewModelScope)
        viewModelScope.launch { sourceObserver.observe(SettingKeys.tagsRevision).collect { loadTags() } }
        connectionManager.collectPlatformState()
    }

    fun loadTags() {
        syncLauncher.launchLatest(viewModelScope) { isCurrent ->
            if (!isCurrent()) return@launchLatest
            mutableState.update { it.copy(isLoadingTags = true) }
            val tags = tagRepository.fetchTags().getOrNull()
            if (!isCurrent()) return@launchLatest
            mutableState.update { state ->
                state.copy(tags = tags?.filter { it.source.source is Source.Soundcloud } ?: state.tags, isLoadingTags = false)
            }
        }
    }

    private suspend fun loadUser() {
        try {
            val name = soundCloudAccountApi.currentUsername()
            mutableState.update { it.copy(username = name) }
        } catch (e: Exception) {
        }
    }

    private suspend fun withSoundcloudSource(block: (Source) -> Unit) {
        sourceRepository.getOrCreate(SourceType.Soundcloud).onRight { block(it) }
    }

    /** Starts the sign-in in the browser. */
    fun connectSoundcloud() {
        connectionManager.startConnect()
        viewModelScope.launch { soundCloudSource.connect() }
    }

    /** The page's log-out: signs out and turns the SoundCloud sources off, keeping their data. */
    fun addSoundcloudSource() {
        viewModelScope.launch {
            soundCloudSource.signOut()
            disableSourcesOfType(sourceRepository, SourceType.Soundcloud)
        }
    }

    fun cancelSoundcloudAuth() {
        viewModelScope.launch { soundCloudSource.refresh() }
    }

    /** Deletes SoundCloud's data from the library and signs out. */
    fun removeSoundcloudSource() {
        viewModelScope.launch {
            syncLauncher.incrementGeneration()
            val source = findSource(sourceRepository, SourceType.Soundcloud, mutableState.value.sourceInstance)
            syncAll({ source?.let { syncOrchestrator.removeSource(it) } }, { soundCloudSource.signOut() })
            syncLauncher.incrementGeneration()
            mutableState.update { it.copy(authState = AuthState.Disconnected, username = null, tags = emptyList(), isLoadingTags = false) }
        }
    }

    fun startSyncForSources() {
        viewModelScope.launch { withSoundcloudSource(syncOrchestrator::startSync) }
    }
}

/*
 * Holds the YouTube source screen's state (account status, channel name, YouTube tags and sync
 * progress) in one MutableStateFlow that the UI reads through state. At construction it starts
 * three writers to that flow: the background sync states, a settings observer that reloads tags,
 * and a connection monitor that reports auth changes and calls back into this class. User actions
 * such as reconnecting, signing out, syncing or removing the source each run in their own
 * viewModelScope coroutine. Every tag load goes through one LatestJobRunner and checks isCurrent
 * before each state write.
 */
package com.velnoro.app.ui.screens.sources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import arrow.core.Either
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
import com.velnoro.p3.logging.AppLogger
import com.velnoro.tangle.platform.AuthState
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.platform.youtube.api.YouTubeAccount
import com.velnoro.p3.platform.youtube.api.YouTubeChannels
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class YouTubeSourceViewModel(
    private val youTubeAccount: YouTubeAccount,
    private val youTubeChannels: YouTubeChannels,
    private val preferences: PreferencesRepository,
    private val tagRepository: TagRepository,
    private val syncService: BackgroundSyncService,
    private val sourceRepository: SourceRepository,
    private val analytics: AnalyticsTracker,
    private val sourceObserver: SourceObserver,
) : ViewModel() {

    /**
     * Defaults describe a signed-out screen that is still loading tags, so the first frame shows a
     * loading indicator until loadTags finishes.
     */
    data class ScreenState(
        override val authState: AuthState = AuthState.Disconnected,
        override val username: String? = null,
        override val tags: List<Tag> = emptyList(),
        override val isLoadingTags: Boolean = true,
        override val syncState: SyncState? = null,
        val sourceInstance: Source.YouTube? = null,
    ) : SourceItem2 {
        /**
         * Only the SyncState.Completed type counts as offline, while the two file getters below
         * accept any CompletedState.
         */
        override val isOffline: Boolean
            get() = syncState is SyncState.Completed
        /**
         * Both getters cast the same file() result, and each is null unless the state is a
         * CompletedState whose file has that getter's type.
         */
        val localFile: FileMetadata?
            get() = (syncState as? SyncState.CompletedState)?.file() as? FileMetadata
        val localArchive: FileSelection?
            get() = (syncState as? SyncState.CompletedState)?.file() as? FileSelection
    }

    private val mutableState = MutableStateFlow(ScreenState())
    val state: StateFlow<ScreenState> = mutableState.asStateFlow()
    private val tagLoader = LatestJobRunner()
    /**
     * The monitor receives the auth flow, the "youtube" label and four callbacks; the lambda is
     * needed so ensureYouTubeSource runs with its default startSyncAfterConnect action.
     */
    private val connectionController = PlatformConnectionMonitor(
        youTubeAccount.authState(),
        viewModelScope,
        analytics,
        "youtube",
        ::updateAuthState,
        ::loadChannelTitle,
        { ensureYouTubeSource() },
        ::clearState,
    )

    init {
        loadTags()
        // Only the first YouTube entry is used; when there is none, both sourceInstance and
        // syncState are set back to null.
        syncService.syncStates()
            .map { entries -> entries.entries.firstOrNull { it.key is Source.YouTube } }
            .onEach { entry ->
                val sourceInstance = entry?.key as? Source.YouTube
                val progress = entry?.value
                mutableState.update { state -> state.copy(sourceInstance = sourceInstance, syncState = progress) }
                // Reload tags once a sync has completed.
                if (progress is SyncState.CompletedState) loadTags()
            }
            .launchIn(viewModelScope)
        viewModelScope.launch {
            // Reload tags on every tick of the observed setting.
            sourceObserver.observe(SettingKeys.TickInterval.key())
                .collect { loadTags() }
        }
        // Started last, after the sync and setting collectors are running.
        connectionController.collectPlatformState()
    }

    fun reconnect() {
        connectionController.startConnect()
        // Marks the connect as started on the monitor before the account connect is launched.
        viewModelScope.launch { youTubeAccount.connect() }
    }

    fun disconnectYouTube() {
        viewModelScope.launch {
            // Sign-out finishes before YouTube sources are disabled, because both run in order in
            // one coroutine.
            youTubeAccount.signOut()
            disableSourcesOfType(sourceRepository, SourceType.YOUTUBE)
        }
    }

    fun refreshAccount() {
        viewModelScope.launch { youTubeAccount.refresh() }
    }

    fun removeSelectedSource() {
        viewModelScope.launch {
            tagLoader.incrementGeneration()
            // Looks the source up from the one shown in state; if none is found, only the sign-out
            // below takes effect.
            val source = findSource(sourceRepository, SourceType.YOUTUBE, mutableState.value.sourceInstance)
            syncAll(
                { source?.let { syncService.removeSource(it) } },
                { youTubeAccount.signOut() },
            )
            // The generation is bumped again after removal, so any tag load begun while removal
            // ran is checked against this newer generation.
            tagLoader.incrementGeneration()
            // isLoadingTags is set to false here so the cleared screen shows no loading indicator.
            mutableState.update {
                it.copy(
                    authState = AuthState.Disconnected,
                    tags = emptyList(),
                    username = null,
                    isLoadingTags = false,
                )
            }
        }
    }

    fun syncSource() {
        // Passes startSync in place of the default startSyncAfterConnect action used after a
        // connect.
        viewModelScope.launch { ensureYouTubeSource(syncService::startSync) }
    }

    private fun updateAuthState(authState: AuthState) {
        mutableState.update { it.copy(authState = authState) }
    }

    fun loadTags() {
        tagLoader.launchLatest(viewModelScope) { isCurrent ->
            if (!isCurrent()) return@launchLatest
            mutableState.update { it.copy(isLoadingTags = true) }
            // On Left the earlier tag list is kept unchanged, and only the loading flag is cleared
            // below.
            when (val result = tagRepository.getTags()) {
                is Either.Left -> {}
                is Either.Right -> {
                    if (!isCurrent()) return@launchLatest
                    // Keeps only tags whose nested source is a Source.YouTube.
                    mutableState.update { it.copy(tags = result.value.filter { it.source.source is Source.YouTube }) }
                }
            }
            // Skipped when a newer load is current, leaving that load in charge of the flag.
            if (isCurrent()) mutableState.update { it.copy(isLoadingTags = false) }
        }
    }

    private suspend fun loadChannelTitle() {
        // A saved username is used as is, so the channel is fetched only when nothing is stored.
        val loadedUsername = preferences.youTubeUsername()
        if (loadedUsername != null) {
            mutableState.update { it.copy(username = loadedUsername) }
            return
        }
        try {
            val channel = youTubeChannels.fetchChannel()
            val title = channel?.snippet?.title
            // A null title is not saved, so the next load fetches again.
            title?.let(preferences::saveYouTubeUsername)
            mutableState.update { it.copy(username = title) }
        } catch (e: Exception) {
            AppLogger.instance().log("YouTubeSourceViewModel") { userLoadErrorMessage(e) }
        }
    }

    private fun clearState() {
        mutableState.update { it.copy(username = null) }
    }

    private suspend fun ensureYouTubeSource(
        onSource: (Source) -> Unit = syncService::startSyncAfterConnect,
    ) {
        // Fetches the YouTube source or creates it; a Left result is only logged and onSource is
        // not called.
        when (val result = sourceRepository.getOrCreateYouTube()) {
            is Either.Left ->
                AppLogger.instance().log("YouTubeSourceViewModel") { sourceErrorMessage(result) }
            is Either.Right -> onSource(result.value)
        }
    }

    private fun userLoadErrorMessage(e: Exception) = "Error loading user: ${e.message}"

    private fun sourceErrorMessage(result: Either.Left<*>) = "Failed to ensure YouTube source: ${result.value}"
}

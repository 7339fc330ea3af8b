/*
 * Drives the Discogs sources screen by keeping one ScreenState flow current from three inputs: the
 * background sync state map narrowed to the Discogs source, the platform connection state handled
 * through PlatformConnectionMonitor callbacks, and tag loads run through LatestJobRunner. A
 * completed sync starts a tag reload. Connect, disconnect, refresh and sync actions launch
 * coroutines in viewModelScope. resetSyncState tears the source down between two generation bumps
 * of the runner, then clears the auth, username and tag fields.
 */
package com.velnoro.p3.ui.screens.sources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.velnoro.app.ui.screens.sources.LatestJobRunner
import com.velnoro.app.ui.screens.sources.PlatformConnectionMonitor
import com.velnoro.app.ui.screens.sources.SourceDetails
import com.velnoro.app.ui.screens.sources.syncAll
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.file.LocalFileSource
import com.velnoro.p3.data.file.RemoteFileSource
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.tangle.platform.AuthState
import com.velnoro.p3.platform.discogs.api.DiscogsApi
import com.velnoro.p3.platform.discogs.api.DiscogsClientProvider
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SourcesViewModel(
    private val discogsClientProvider: DiscogsClientProvider,
    private val discogsApi: DiscogsApi,
    private val preferencesRepository: PreferencesRepository,
    private val tagRepository: TagRepository,
    private val backgroundSyncService: BackgroundSyncService,
    private val sourceRepository: SourceRepository,
    private val analyticsTracker: AnalyticsTracker,
) : ViewModel() {
    private val _state = MutableStateFlow(ScreenState())
    val state = _state.asStateFlow()
    /**
     * Shared by loadTags and resetSyncState; each tag load asks it whether the run is still the
     * latest before writing state.
     */
    private val syncCoordinator = LatestJobRunner()
    /**
     * Callbacks are passed by position: the auth state setter, the username loader, a post-connect
     * action that starts sync for the Discogs source, and username clearing.
     */
    private val connectionController = PlatformConnectionMonitor(
        discogsClientProvider.platformState(),
        viewModelScope,
        analyticsTracker,
        "discogs",
        ::setAuthState,
        ::loadUsername,
        { withDiscogsSource(backgroundSyncService::startSyncAfterConnect) },
        ::clearUsername,
    )

    /**
     * ScreenState starts with isLoadingTags true, so the load started here matches the initial
     * flag.
     */
    init {
        loadTags()

        // Follow only the sync state of the Discogs source
        backgroundSyncService.syncStates()
            .map { stateMap -> stateMap.entries.firstOrNull { it.key is Source.Discogs }?.value }
            .distinctUntilChanged { old, new -> old.isSameSource(new) }
            .onEach { sync ->
                _state.update { it.copy(syncState = sync) }
                // A finished sync can change the stored tags, so they are reloaded; other sync
                // states leave the tag list as it is.
                if (sync is SyncState.CompletedState) loadTags()
            }
            .launchIn(viewModelScope)

        // Starts collecting connection state after the sync collector is in place.
        connectionController.collectPlatformState()
    }

    // `it` tells whether this run is still the latest one
    fun loadTags() {
        // Every state write is guarded by it(), so a superseded run writes nothing and leaves the
        // loading flag to the newer run; a Left result keeps the old tag list and only clears the
        // flag.
        syncCoordinator.launchLatest(viewModelScope) {
            if (it().not()) return@launchLatest
            _state.update { it.copy(isLoadingTags = true) }
            val tags = tagRepository.fetchTags()
            if (tags is Either.Right) {
                if (it().not()) return@launchLatest
                _state.update {
                    it.copy(
                        tags = tags.value.filter { it.source.source is Source.Discogs },
                    )
                }
            }
            if (it()) {
                _state.update { it.copy(isLoadingTags = false) }
            }
        }
    }

    /**
     * A non-blank stored username is used as is; otherwise the identity call is tried, and any
     * exception is swallowed, leaving username unchanged.
     */
    private suspend fun loadUsername() {
        val username = preferencesRepository.discogsUsername()
        if (username.isNullOrBlank().not()) {
            _state.update { it.copy(username = username) }
            return
        }

        try {
            val identity = discogsApi.fetchIdentity()
            _state.update { it.copy(username = identity.username) }
        } catch (_: Exception) {
        }
    }

    private suspend fun withDiscogsSource(block: (Source) -> Unit) {
        // A failed lookup becomes null, and then the block is skipped without any report.
        val source = sourceRepository.getOrCreateDiscogs().getOrNull()
        if (source != null) {
            block(source)
        }
    }

    fun syncSources() {
        // Runs synchronously before the sync coroutine is launched.
        connectionController.startConnect()
        viewModelScope.launch {
            discogsClientProvider.sync()
        }
    }

    fun disconnectDiscogs() {
        viewModelScope.launch {
            discogsClientProvider.disconnect()
            // Runs only after disconnect returns, since both calls share one coroutine.
            sourceRepository.disableSourcesOfType(SourceType.Discogs)
        }
    }

    fun refreshSources() {
        viewModelScope.launch {
            discogsClientProvider.refresh()
        }
    }

    fun resetSyncState() {
        viewModelScope.launch {
            syncCoordinator.incrementGeneration()
            // The source of the current sync state may be null when no Discogs sync state has been
            // seen.
            val source = sourceRepository.findSource(SourceType.Discogs, _state.value.syncState?.source)

            // The first block removes the found source from background sync and is a no-op when
            // none was found; the second disconnects the client.
            syncAll({
                source?.let { backgroundSyncService.removeSource(it) }
            }, {
                discogsClientProvider.disconnect()
            })

            syncCoordinator.incrementGeneration()
            // syncState is kept as is; the other fields return to their defaults, except
            // isLoadingTags, which is set to false.
            _state.update { it.copy(authState = AuthState.Disconnected, username = null, tags = emptyList(), isLoadingTags = false) }
        }
    }

    fun startSync() {
        viewModelScope.launch {
            withDiscogsSource(backgroundSyncService::startSync)
        }
    }

    private fun setAuthState(authState: AuthState) {
        _state.update { it.copy(authState = authState) }
    }

    private fun clearUsername() {
        _state.update { it.copy(username = null) }
    }

    // Same source id and same kind of sync state
    private fun SyncState?.isSameSource(other: SyncState?): Boolean = this?.source?.id == other?.source?.id &&
        this?.let { it::class } == other?.let { it::class }

    data class ScreenState(
        override val authState: AuthState = AuthState.Disconnected,
        override val username: String? = null,
        val tags: List<Tag> = emptyList(),
        val isLoadingTags: Boolean = true,
        override val syncState: SyncState? = null,
    ) : SourceDetails {
        /**
         * Set only for a Completed sync state whose file is local; any other state or file type
         * gives null.
         */
        val localFileSource: LocalFileSource?
            get() = (syncState as? SyncState.Completed)?.file as? LocalFileSource
        val remoteFileSource: RemoteFileSource?
            get() = (syncState as? SyncState.Completed)?.file as? RemoteFileSource
        override val isOffline: Boolean
            get() = authState is AuthState.AuthExpired || syncState is SyncState.Stale
    }
}

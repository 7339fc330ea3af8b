/*
 * Holds the Spotify source screen's state in one StateFlow: auth state, username, Spotify-origin
 * tags and the Spotify source's background sync state. Construction loads tags, mirrors the sync
 * state of the first Spotify entry in the background sync map, and reloads tags when a sync
 * reaches a completed state or the tags revision setting changes. A PlatformConnectionMonitor
 * feeds auth changes into applyAuthState and is given callbacks to load the username, start a sync
 * after connecting, and clear the username. Tag loads run through syncLauncher so that only the
 * current load may write tags or the loading flag.
 */
package com.velnoro.app.ui.screens.sources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.file.FileSyncFailure
import com.velnoro.p3.data.file.FileSyncSuccess
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.SettingKeys
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.tangle.platform.AuthState
import com.velnoro.p3.platform.spotify.api.SpotifyApi
import com.velnoro.p3.platform.spotify.api.SpotifyAuth
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpotifySourceViewModel(
    private val spotifyAuth: SpotifyAuth,
    private val spotifyApi: SpotifyApi,
    private val preferences: PreferencesRepository,
    private val tagRepository: TagRepository,
    private val backgroundSync: BackgroundSyncService,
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
        val sourceInstance: Source.Spotify? = null,
    ) : SourceItem2 {
        /**
         * Non-null only when syncState is Completed and its result is a FileSyncSuccess; any other
         * state yields null.
         */
        val fileSyncSuccess: FileSyncSuccess?
            get() = (syncState as? SyncState.Completed)?.result as? FileSyncSuccess

        val fileSyncFailure: FileSyncFailure?
            get() = (syncState as? SyncState.Completed)?.result as? FileSyncFailure

        override val isOffline: Boolean get() = syncState is SyncState.Offline
    }

    private val mutableState = MutableStateFlow(ScreenState())
    val state: StateFlow<ScreenState> = mutableState.asStateFlow()
    private val syncLauncher = LatestJobRunner()

    /**
     * The last four arguments are callbacks: auth-state updates, username loading, starting a sync
     * on the Spotify source, and clearing the username.
     */
    private val connectionManager = PlatformConnectionMonitor(
        spotifyAuth.authStates(),
        viewModelScope,
        analytics,
        "spotify",
        ::applyAuthState,
        { loadUser() },
        { withSpotifySource() },
        ::resetUsername,
    )

    init {
        loadTags()
        // If several Spotify sources are present, only the first entry found is shown; when there
        // is none, the entry is null and both syncState and sourceInstance are cleared.
        backgroundSync.observeSyncStates()
            .map { syncStates ->
                syncStates.entries.firstOrNull { it.key is Source.Spotify }
            }
            .onEach { entry ->
                mutableState.update {
                    it.copy(
                        syncState = entry?.value,
                        sourceInstance = entry?.key as? Source.Spotify,
                    )
                }
                // Reloads tags after a completed sync so that tags it produced appear without a
                // manual refresh.
                if (entry?.value is SyncState.CompletedState) loadTags()
            }
            .launchIn(viewModelScope)
        viewModelScope.launch {
            sourceObserver.observe(SettingKeys.tagsRevision)
                .collect { loadTags() }
        }
        connectionManager.collectPlatformState()
    }

    private fun applyAuthState(authState: AuthState) {
        mutableState.update { it.copy(authState = authState) }
    }

    private fun resetUsername() {
        mutableState.update { it.copy(username = null) }
    }

    fun loadTags() {
        // isCurrent turns false once a newer load has replaced this one
        syncLauncher.launchLatest(viewModelScope) { isCurrent ->
            if (!isCurrent()) return@launchLatest
            mutableState.update { it.copy(isLoadingTags = true) }
            // A Left result is ignored, so the previously shown tags stay as they were.
            when (val result = tagRepository.fetchTags()) {
                is Either.Left -> Unit
                is Either.Right -> {
                    // Checked again because fetchTags suspends, and a newer load may have started
                    // during the fetch.
                    if (!isCurrent()) return@launchLatest
                    mutableState.update {
                        // Keeps only tags whose source is a Spotify source, e.g. of 5 fetched tags
                        // with 2 from Spotify, 2 are shown.
                        it.copy(tags = result.value.filter { t -> t.source.source is Source.Spotify })
                    }
                }
            }
            // A replaced load leaves the flag alone, so the current load decides when loading
            // ends.
            if (isCurrent()) mutableState.update { it.copy(isLoadingTags = false) }
        }
    }

    private suspend fun loadUser() {
        // A stored username skips the network call entirely.
        val saved = preferences.savedUsername()
        if (saved != null) {
            mutableState.update { it.copy(username = saved) }
            return
        }
        // Any failure is swallowed, leaving username as it was, null after a reset.
        try {
            val user = spotifyApi.currentUser()
            preferences.saveUsername(user.display_name)
            mutableState.update { it.copy(username = user.display_name) }
        } catch (e: Exception) {
        }
    }

    /**
     * Defaults to startSyncAfterConnect for the connection callback; if getOrCreateSpotify returns
     * Left, the block is not run.
     */
    private suspend fun withSpotifySource(block: (Source) -> Unit = backgroundSync::startSyncAfterConnect) {
        sourceRepository.getOrCreateSpotify().onRight { block(it) }
    }

    fun reconnect() {
        connectionManager.startConnect()
        viewModelScope.launch { spotifyAuth.refreshSession() }
    }

    fun clearSources() {
        viewModelScope.launch {
            spotifyAuth.clear()
            disableSourcesOfType(sourceRepository, SourceType.SPOTIFY)
        }
    }

    fun syncNow() {
        viewModelScope.launch { spotifyAuth.syncNow() }
    }

    fun removeSource() {
        viewModelScope.launch {
            // Called both before and after the removal, so tag loads started before or during it
            // are no longer current and cannot write tags into the cleared state.
            syncLauncher.incrementGeneration()
            // Passes the Spotify source instance known from sync state; source may be null, in
            // which case only the auth is cleared.
            val source = findSource(sourceRepository, SourceType.SPOTIFY, mutableState.value.sourceInstance)
            syncAll(
                { source?.let { backgroundSync.removeSource(it) } },
                { spotifyAuth.clear() },
            )
            syncLauncher.incrementGeneration()
            // Reset after removal so the screen shows a disconnected state with no tags and no
            // loading indicator.
            mutableState.update {
                it.copy(authState = AuthState.Disconnected, username = null, tags = emptyList(), isLoadingTags = false)
            }
        }
    }

    fun syncSources() {
        // Unlike the connect path, which uses startSyncAfterConnect, this requests a sync through
        // startSync.
        viewModelScope.launch { withSpotifySource(backgroundSync::startSync) }
    }
}

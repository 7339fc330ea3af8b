/*
 * Keeps the state of the Tidal sources screen in one MutableStateFlow and exposes it read-only as
 * state. Auth changes reach it through callbacks given to PlatformConnectionMonitor. Sync changes
 * come from the background sync flow, narrowed to its Tidal entry. The tag list is reloaded at
 * start, after each completed sync and on every TickInterval setting change. Tag loads run through
 * LatestJobRunner and check its isActive callback before each write, and removeSource increments
 * that runner's generation before and after its clean-up.
 */
package com.velnoro.p3.ui.screens.sources.tidal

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
import com.velnoro.app.ui.screens.sources.LatestJobRunner
import com.velnoro.app.ui.screens.sources.PlatformConnectionMonitor
import com.velnoro.app.ui.screens.sources.SourceDetails
import com.velnoro.app.ui.screens.sources.disableSourcesOfType
import com.velnoro.app.ui.screens.sources.findSource
import com.velnoro.app.ui.screens.sources.syncAll
import com.velnoro.tangle.platform.AuthState
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.platform.tidal.auth.TidalAuthRepository
import com.velnoro.p3.platform.tidal.auth.TidalAuthenticator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TidalSourcesViewModel(
    private val tidalAuth: TidalAuthRepository,
    private val tidalClient: TidalAuthenticator,
    private val preferences: PreferencesRepository,
    private val tagFetcher: TagRepository,
    private val backgroundSync: BackgroundSyncService,
    private val sourceRepository: SourceRepository,
    private val analytics: AnalyticsTracker,
    private val tagObserver: SourceObserver,
) : ViewModel() {
    data class ScreenState(
        override val authState: AuthState = AuthState.Disconnected,
        override val username: String? = null,
        val tags: List<Tag> = emptyList(),
        val isLoadingTags: Boolean = true,
        override val syncState: SyncState? = null,
        val sourceInstance: Source.Tidal? = null,
    ) : SourceDetails {
        /**
         * True for expired auth or a sync state that is SyncState.Completed; a plain Disconnected
         * auth state does not count as offline.
         */
        override val isOffline: Boolean
            get() = authState is AuthState.AuthExpired || syncState is SyncState.Completed

        /**
         * Both of these helpers read the same fileRef. Each returns null when the sync state is
         * not a CompletedState or when the ref is not of the requested type.
         */
        fun fileMetadata(): FileMetadata? =
            (syncState as? SyncState.CompletedState)?.fileRef as? FileMetadata

        fun fileSelection(): FileSelection? =
            (syncState as? SyncState.CompletedState)?.fileRef as? FileSelection
    }

    private val mutableState = MutableStateFlow(ScreenState())
    val state: StateFlow<ScreenState> = mutableState.asStateFlow()

    private val jobRunner = LatestJobRunner()
    /**
     * The monitor gets the Tidal auth flow, the scope and analytics. It also gets callbacks that
     * apply auth state, load the username, fetch the Tidal source with the default handler and
     * reset the state.
     */
    private val sourcesController = PlatformConnectionMonitor(
        tidalAuth.authState,
        viewModelScope,
        analytics,
        "tidal",
        ::applyAuthState,
        { loadUsername() },
        { fetchTidalSource() },
        ::resetState,
    )

    init {
        // Runs before any collector starts, so the first load starts at once; isLoadingTags
        // already defaults to true.
        loadTags()
        // Only the entry of the Tidal source is of interest here
        backgroundSync.syncStates().map { states -> states.entries.firstOrNull { it.key is Source.Tidal } }
            .onEach { entry ->
                val token = entry?.key as? Source.Tidal
                // With no Tidal entry, both syncState and sourceInstance are set to null.
                val syncState = entry?.value
                mutableState.update { it.copy(
                    syncState = syncState,
                    sourceInstance = token) }
                // Every emission holding a CompletedState triggers a reload, so repeated completed
                // emissions reload each time.
                if (syncState is SyncState.CompletedState) { loadTags() }
            }.launchIn(viewModelScope)
        viewModelScope.launch {
            tagObserver.observe(SettingKeys.TickInterval.key()).collect { loadTags() }
        }
        sourcesController.collectPlatformState()
    }

    fun loadTags() {
        // isActive is checked before the loading flag is set, after the fetch and before the flag
        // is cleared. A run for which it returns false makes no further state writes.
        jobRunner.launchLatest(viewModelScope) { isActive ->
            if (!isActive()) return@launchLatest
            mutableState.update { it.copy(isLoadingTags = true) }
            tagFetcher.fetchTags()
                .onRight {
                    if (!isActive()) return@launchLatest
                    // Keeps only the tags whose nested source is a Tidal source.
                    val filteredTags = it.filter { t -> t.source.source is Source.Tidal }
                    mutableState.update { it.copy(tags = filteredTags) }
                }
            // Also runs when the fetch yields a Left; the previous tags list then stays in place.
            if (isActive()) mutableState.update { it.copy(isLoadingTags = false) }
        }
    }

    fun disconnectTidal() {
        // The monitor's startConnect is called before the disconnect coroutine is launched.
        sourcesController.startConnect()
        viewModelScope.launch { tidalAuth.disconnect() }
    }

    fun clearTidalSource() {
        viewModelScope.launch {
            tidalAuth.clear()
            // Runs after clear() finishes in the same coroutine, so auth is cleared before the
            // TIDAL sources are disabled.
            disableSourcesOfType(sourceRepository, SourceType.TIDAL)
        }
    }

    fun reconnectTidal() {
        viewModelScope.launch { tidalAuth.reconnect() }
    }

    fun removeSource() {
        viewModelScope.launch {
            jobRunner.incrementGeneration()
            // Looked up before clearing auth, since the source may not be resolvable afterwards; a
            // null result skips the removal.
            val token = sourceRepository.findSource(SourceType.TIDAL, mutableState.value.sourceInstance)
            syncAll(
                { if (token != null) backgroundSync.removeSource(token) },
                { tidalAuth.clear() },
            )
            // The second increment follows the clean-up, and the state below sets isLoadingTags to
            // false itself.
            jobRunner.incrementGeneration()
            mutableState.update { it.copy(
                authState = AuthState.Disconnected,
                username = null,
                tags = emptyList(),
                isLoadingTags = false,
            ) }
        }
    }

    fun syncAllSources() {
        // Passes startSync in place of the default startSyncAfterConnect. Nothing starts unless
        // getOrCreateTidal returns a Right.
        viewModelScope.launch { fetchTidalSource(backgroundSync::startSync) }
    }

    private suspend fun loadUsername() {
        val saved = preferences.getUsername()
        // A non-blank saved name is used without calling the client.
        if (!saved.isNullOrBlank()) {
            mutableState.update { it.copy(username = saved) }
            return
        }
        try {
            val user = tidalClient.fetchUser()
            // A blank fullName such as "  " falls back to username. The state still takes resolved
            // when it is null or blank, but only a non-blank name is saved.
            val resolved = user.fullName?.takeIf { it.isNotBlank() } ?: user.username
            if (!resolved.isNullOrBlank()) preferences.setUsername(resolved)

            mutableState.update {
                it.copy(username = resolved)
            }
        } catch (e: Exception) {
            // The username stays unset when the user can't be fetched
        }
    }

    private suspend fun fetchTidalSource(onFound: (Source) -> Unit = backgroundSync::startSyncAfterConnect) {
        sourceRepository.getOrCreateTidal().onRight(onFound)
    }

    private fun applyAuthState(authState: AuthState) {
        mutableState.update { it.copy(authState = authState) }
    }

    private fun resetState() {
        // Only the username is cleared; auth state, tags and sync state keep their values.
        mutableState.update { it.copy(
            username = null,
        ) }
    }

}

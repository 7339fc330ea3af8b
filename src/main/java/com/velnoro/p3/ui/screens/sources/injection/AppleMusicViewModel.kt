/*
 * Backs the Apple Music source screen by merging four inputs into one ScreenState flow: per-source
 * sync states from the sync service, tag lists from the tag repository, preference changes, and
 * auth state relayed through a PlatformConnectionMonitor. Tag loads run through a LatestJobRunner,
 * so only the newest load may write its tags or clear the loading flag. The storefront name is
 * taken from preferences, or else fetched once and stored. Source creation goes through
 * awaitAppleMusicSource, whose callback decides which sync is started.
 */
package com.velnoro.p3.ui.screens.sources.injection

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.velnoro.app.ui.screens.sources.LatestJobRunner
import com.velnoro.app.ui.screens.sources.PlatformConnectionMonitor
import com.velnoro.app.ui.screens.sources.SourceDetails
import com.velnoro.app.ui.screens.sources.disableSourcesOfType
import com.velnoro.app.ui.screens.sources.findSource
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
import com.velnoro.p3.platform.applemusic.auth.AppleMusicAuth
import com.velnoro.p3.platform.auth.OAuthPlatform
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.ui.shell.sourcecontract.SourceConnectSurface
import com.velnoro.p3.ui.shell.sourcecontract.surfaceForPlatform
import com.velnoro.tangle.platform.AppleMusicStorefrontApi
import com.velnoro.tangle.platform.AuthState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppleMusicViewModel(
  private val appleMusicAuth: AppleMusicAuth,
  private val appleMusicApi: AppleMusicStorefrontApi,
  private val preferences: PreferencesRepository,
  private val tagRepository: TagRepository,
  private val syncService: BackgroundSyncService,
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
      val sourceInstance: Source.AppleMusic? = null,
      val signedInElsewhere: Boolean = false,
  ) : SourceDetails {
    /**
     * Null unless the sync state is a CompletedState whose result is a FileMetadata; fileSelection
     * follows the same rule for FileSelection.
     */
    val fileMetadata: FileMetadata?
      get() = (syncState as? SyncState.CompletedState)?.result as? FileMetadata

    val fileSelection: FileSelection?
      get() = (syncState as? SyncState.CompletedState)?.result as? FileSelection

    /**
     * True when auth has expired or the sync state is SyncState.Completed, which is a different
     * type from the CompletedState checked above.
     */
    override val isOffline: Boolean
      get() = authState is AuthState.AuthExpired || syncState is SyncState.Completed
  }

  private val _state = MutableStateFlow(ScreenState())
  val state: StateFlow<ScreenState> = _state.asStateFlow()
  private val syncCoordinator = LatestJobRunner()
  /**
   * Receives the auth state flow, the scope and the "applemusic" label, plus callbacks for auth
   * changes, storefront name loading, source creation and state reset.
   */
  private val connector = PlatformConnectionMonitor(
    appleMusicAuth.authState(),
    viewModelScope,
    analytics,
    "applemusic",
    ::applyAuthState,
    { loadStorefrontName() },
    { awaitAppleMusicSource() },
    ::resetState,
  )

  init {
    loadTags()
    // Only the first sync entry keyed by a Source.AppleMusic is used. When there is none, both
    // syncState and sourceInstance are set back to null.
    syncService.syncStates()
      .map { states -> states.entries.firstOrNull { it.key is Source.AppleMusic } }
      .onEach { entry ->
        val source = entry?.key as? Source.AppleMusic
        val state = entry?.value
        _state.update {
          it.copy(syncState = state, sourceInstance = source)
        }
        // A finished sync may have produced new tags, so the list is reloaded.
        if (state is SyncState.CompletedState) {
          loadTags()
        }
      }
      .launchIn(viewModelScope)
    viewModelScope.launch {
      tagObserver.observe(SettingKeys.TickInterval.key)
        .collect { loadTags() }
    }
    // signedInElsewhere is recomputed on every preference change, because the stored account name
    // can change while the auth state stays the same.
    preferences.preferenceChanges()
      .onEach { _state.update { state -> state.copy(signedInElsewhere = isUsernameMissing(state.authState)) } }
      .launchIn(viewModelScope)
    // Started after the other collectors, so auth changes land in a state already fed by sync and
    // tags.
    connector.collectPlatformState()
  }

  val connectSurface: SourceConnectSurface
    get() = surfaceForPlatform(OAuthPlatform.APPLE_MUSIC, appleMusicAuth.connectConfig())

  /**
   * True only while disconnected and a non-blank account name is still stored in preferences.
   */
  private fun isUsernameMissing(authState: AuthState): Boolean =
    authState is AuthState.Disconnected && !preferences.appleMusicAccountName().isNullOrBlank()

  fun loadTags() {
    // Results of a load that has since been superseded are dropped.
    syncCoordinator.launchLatest(viewModelScope) { isLatest ->
      if (!isLatest()) return@launchLatest
      _state.update { it.copy(isLoadingTags = true) }
      // On a Left result the previous tags stay, and only the loading flag is cleared below.
      tagRepository.fetchTags().fold(
        ifLeft = { },
        ifRight = { tags ->
          if (!isLatest()) return@launchLatest
          _state.update {
            it.copy(
              tags = tags.filter { tag -> tag.source.source is Source.AppleMusic },
            )
          }
        },
      )
      // A superseded load leaves isLoadingTags to the newer load, so the flag cannot flicker off
      // while that load is still running.
      if (isLatest()) {
        _state.update { it.copy(isLoadingTags = false) }
      }
    }
  }

  private suspend fun loadStorefrontName() {
    val stored = preferences.appleMusicStorefrontName()
    // A stored non-blank name skips the network call entirely.
    if (!stored.isNullOrBlank()) {
      _state.update { it.copy(username = stored) }
      return
    }

    try {
      val storefront = appleMusicApi.fetchStorefront()
      // A blank or missing name falls back to the id, so an id of "us" becomes "Apple Music (us)".
      val name = storefront.name?.takeIf { it.isNotBlank() } ?: "Apple Music (${storefront.id})"
      preferences.setAppleMusicStorefrontName(name)
      _state.update { it.copy(username = name) }
    } catch (e: Exception) {
      // The fallback is not persisted, so the next call tries the fetch again.
      _state.update { it.copy(username = "Apple Music") }
    }
  }

  /**
   * Defaults to starting the post-connect sync. A Left result from the repository starts nothing
   * and is not reported.
   */
  private suspend fun awaitAppleMusicSource(onSource: (Source) -> Unit = syncService::startSyncAfterConnect) {
    when (val result = sourceRepository.getOrCreateAppleMusic()) {
      is Either.Right -> onSource(result.value)
      is Either.Left -> Unit
    }
  }

  fun disconnect() {
    // Tells the connection monitor before the auth flow starts, then runs the connect itself.
    connector.startConnect()
    viewModelScope.launch {
      appleMusicAuth.connect()
    }
  }

  fun startSignIn() {
    viewModelScope.launch {
      // Signs out first, then disables every source of the Apple Music type.
      appleMusicAuth.signOut()
      disableSourcesOfType(sourceRepository, SourceType.APPLE_MUSIC)
    }
  }

  fun clearSession() {
    viewModelScope.launch {
      appleMusicAuth.clearSession()
    }
  }

  fun removeSource() {
    viewModelScope.launch {
      // Bumping the generation before and after the teardown marks earlier loads as superseded,
      // including loads triggered by the deletion's sync updates, so they cannot refill tags after
      // the final reset.
      syncCoordinator.incrementGeneration()
      findSource(sourceRepository, SourceType.APPLE_MUSIC, _state.value.sourceInstance)
        ?.let { source -> syncService.deleteSource(source) }
      appleMusicAuth.signOut()
      syncCoordinator.incrementGeneration()
      _state.update { it.copy(authState = AuthState.Disconnected, username = null, tags = emptyList(), isLoadingTags = false) }
    }
  }

  fun syncNow() {
    viewModelScope.launch {
      // Unlike the connect path, this uses startSync and creates the source first if needed.
      awaitAppleMusicSource(syncService::startSync)
    }
  }

  private fun applyAuthState(state: AuthState) {
    // Both fields change in one update, so signedInElsewhere always matches the new auth state.
    _state.update { it.copy(authState = state, signedInElsewhere = isUsernameMissing(state)) }
  }

  private fun resetState() {
    // Only the username is cleared; tags, sync state and auth state are left as they are.
    _state.update { it.copy(username = null) }
  }
}

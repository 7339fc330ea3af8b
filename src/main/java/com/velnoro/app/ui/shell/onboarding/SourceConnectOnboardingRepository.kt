/*
 * Adapts the shell's source-connect view model, the background sync service, the tag repository,
 * optional collection sync and auth session objects, and iTunes library access into the onboarding
 * source repository contract. Nearly every member delegates. Suspend calls that reach the view
 * model, the sync service or the track repository mostly move onto Dispatchers.Default. Pin, unpin
 * and alias edits go through the view model's onboarding controller: a select call comes first
 * because those controller calls take no id and act on the current selection. When an optional
 * collaborator is null, its members fall back to neutral values such as false, null or a default
 * status flow.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.app.BrowserLauncher
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.LogicalOperator
import com.velnoro.p3.domain.images.ImageItemFactory
import com.velnoro.p3.domain.onboarding.OnboardingController
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.domain.status.OnboardingStatus
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.collection.CollectionProgressSource
import com.velnoro.p3.domain.sync.collection.CollectionRestoreStatus
import com.velnoro.p3.domain.sync.collection.CollectionSync
import com.velnoro.tangle.platform.AuthResult
import com.velnoro.tangle.platform.AuthState
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.files.normalizeOrNull
import com.velnoro.p3.platform.itunes.ITunesLibraryAccess
import com.velnoro.p3.platform.rekordbox.RekordboxLibrary
import com.velnoro.p3.platform.restore.RestoreResult
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.p3.ui.screens.connect.SourceConnectViewModel
import com.velnoro.app.ui.screens.sources.FileSourceType
import com.velnoro.p3.ui.shell.sourcecontract.SourceConnectSurface
import com.velnoro.p3.ui.shell.sourcecontract.surfaceForPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Controller for the onboarding flow.
 */
class SourceConnectOnboardingRepository(
    private val shellViewModel: SourceConnectViewModel,
    private val mediaSync: BackgroundSyncService,
    private val trackRepository: TagRepository,
    private val isReady: StateFlow<Boolean>,
    private val authSessionFactory: (CoroutineScope) -> AuthViewModel,
    private val itunesLibrarySync: CollectionSync?,
    private val authClient: AuthSession?,
    private val itunesLibrarySyncProgressSource: CollectionProgressSource?,
    private val itunesClient: ITunesLibraryAccess
) : OnboardingSourceRepository {

    /**
     * Read once when the repository is built, so later changes in BrowserLauncher are not
     * reflected here.
     */
    override val trialEnabled: Boolean = BrowserLauncher.isTrialEnabled()
    override val hasFailed: Boolean = BrowserLauncher.hasFailed()
    /**
     * Exposes the sync service's own StateFlow, so collectors see its updates directly.
     */
    override val syncStates: StateFlow<Map<Source, SyncState>> = mediaSync.syncStates

    /** Observe whether sync is enabled. */
    override fun observeSyncEnabled(): StateFlow<Boolean> = isReady

    /**
     * Onboarding controller of the shell view model.
     */
    private val store: OnboardingController
        get() = shellViewModel.status

    /** Observes the auth state of one source. */
    override fun observeSource(id: SourceId): Flow<AuthState> =
        shellViewModel.state
            .map { state -> state.states[id] ?: AuthState.Disconnected }
            .distinctUntilChanged()

    /**
     * Returns a synchronous snapshot from each source's auth object. Ids outside these six report
     * Disconnected, while observeSource reads the map in the view model's state instead.
     */
    override fun getSourceState(id: SourceId): AuthState = when (id) {
        SourceId.SPOTIFY -> shellViewModel.spotifyAuth.authState.value
        SourceId.YOUTUBE -> shellViewModel.youtubeAuth.authState.value
        SourceId.SOUNDCLOUD -> shellViewModel.soundcloudAuth.authState.value
        SourceId.DISCOGS -> shellViewModel.discogsAuth.authState.value
        SourceId.TIDAL -> shellViewModel.tidalAuth.authState.value
        SourceId.APPLE_MUSIC -> shellViewModel.appleMusicAuth.authState.value
        else -> AuthState.Disconnected
    }

    /**
     * Ids without a dedicated auth object fall to the else branch and nothing is disconnected.
     */
    override suspend fun deleteSource(id: SourceId) {
        when (id) {
            SourceId.SPOTIFY -> shellViewModel.spotifyAuth.disconnect()
            SourceId.YOUTUBE -> shellViewModel.youtubeAuth.disconnect()
            SourceId.SOUNDCLOUD -> shellViewModel.soundcloudAuth.disconnect()
            SourceId.DISCOGS -> shellViewModel.discogsAuth.disconnect()
            SourceId.TIDAL -> shellViewModel.tidalAuth.disconnect()
            SourceId.APPLE_MUSIC -> shellViewModel.appleMusicAuth.disconnect()
            else -> Unit
        }
    }

    /**
     * True whenever the id normalizes to a non-null key, with no further lookup. An id that fails
     * normalization gives false.
     */
    override fun isSyncingAccount(accountId: String): Boolean {
        val resolvedAccountKey = normalizeOrNull(accountId)
        return resolvedAccountKey != null
    }

    /**
     * An id that fails normalization is ignored silently, and nothing is opened.
     */
    override fun setActiveAccount(accountId: String) {
        val resolvedAccountKey = normalizeOrNull(accountId)
        if (resolvedAccountKey != null) {
            BrowserLauncher.open(resolvedAccountKey)
        }
    }

    /**
     * Only Apple Music can report a locked state; every other id returns false without a check.
     */
    override fun isSourceLocked(id: SourceId): Boolean {
        if (id != SourceId.APPLE_MUSIC) return false
        return shellViewModel.appleMusicAuth.isLocked()
    }

    override fun isSourceRemovable(id: SourceId): Boolean {
        // Ids with no OAuth platform mapping are never removable. Mapped ids are removable only
        // when their platform uses the InAppSheet surface.
        val platform = SourceOAuthPlatforms.toOAuthPlatform(id) ?: return false
        return surfaceForPlatform(platform) == SourceConnectSurface.InAppSheet
    }

    override fun clearError() {
        BrowserLauncher.clearError()
    }

    /**
     * Returns whatever the Spotify CSV picker yields, including null.
     */
    override suspend fun getNextStep(): CloudImportResult? = shellViewModel.pickSpotifyCsv()

    /**
     * Verifies the given username; fails with the profile's error message otherwise.
     */
    override suspend fun submitCode(code: String): Result<Unit> = withContext(Dispatchers.Default) {
        // If verification fails, the error text is read from the profile state at that moment. If
        // that text is null, the fixed fallback message is used instead.
        if (shellViewModel.verifyUsername(code)) {
            Result.success(Unit)
        } else {
            Result.failure(
                IllegalArgumentException(
                    store.profile.value.errorMessage ?: "Username doesn't exist."
                )
            )
        }
    }

    override suspend fun signInWithCredentials(
        email: String?,
        username: String?,
        password: String?
    ): AuthResult? = withContext(Dispatchers.Default) {
        // The nullable credentials are passed through unchanged, and the view model's result is
        // returned as is.
        shellViewModel.connectBandcamp(email, username, password)
    }

    /** Fetch the Rekordbox library. */
    override suspend fun fetchRekordboxLibrary(code: String): RekordboxLibrary? = withContext(Dispatchers.Default) {
        // The code string is handed to connectCollection unchanged.
        shellViewModel.connectCollection(code)
    }

    /** Add a file-based source. */
    override suspend fun addFileSource(
        location: String,
        nickname: String,
        type: FileSourceType
    ): Source.File? = withContext(Dispatchers.Default) {
        shellViewModel.createFileSource(location, nickname, type)
    }

    /**
     * Find a source by SourceId.
     */
    override suspend fun findSource(id: SourceId): Source? = withContext(Dispatchers.Default) {
        // Runs the view model's getOrCreateSource off the caller's thread and returns its result.
        shellViewModel.getOrCreateSource(id)
    }

    /** Hand a source to the sync service. */
    override suspend fun saveSource(source: Source) {
        // Registration with the sync service runs on the default dispatcher, and the call suspends
        // until it finishes.
        withContext(Dispatchers.Default) {
            mediaSync.addSource(source)
        }
    }

    /** Registers a file source with the sync service. */
    override suspend fun verifySourceFile(source: Source.File): Boolean {
        // Unlike saveSource, this call runs on the caller's dispatcher.
        mediaSync.registerFileSource(source)
        // Returns true on every path that gets this far. A failed registration can only show up as
        // an exception from registerFileSource.
        return true
    }

    /** Find an existing file source by ID. */
    override suspend fun findFileSourceById(id: Long): Source.File? = withContext(Dispatchers.Default) {
        // Gives null when the id is unknown, when the record has no source, or when its source is
        // not a File.
        shellViewModel.sourceRepository.get(id)?.source?.takeIf { it is Source.File } as? Source.File
    }

    override suspend fun restoreBackup(source: String): RestoreResult? = withContext(Dispatchers.Default) {
        shellViewModel.restoreBackup(source)
    }

    /**
     * Any exception thrown by isLinked is reported as not linked.
     */
    override val isLinked: Boolean
        get() = runCatching { shellViewModel.fileStore.isLinked() }.getOrDefault(false)

    /**
     * Unlinking resets the onboarding controller as a whole.
     */
    override fun unlink() = store.reset()

    /** Selects a canonical source for display. */
    override fun selectSource(id: SourceId) = store.select(id)

    /** Pin a source. */
    override fun pinSource(id: SourceId) {
        // Selecting first makes pin act on this id rather than on whatever was selected before.
        store.select(id)
        store.pin()
    }

    /** Unpin a source. */
    override fun unpinSource(id: SourceId) {
        // Same order as pinSource: the selection must change before unpin runs.
        store.select(id)
        store.unpin()
    }

    /**
     * Each read asks the iTunes client again, and nothing is cached here.
     */
    override val isOffline: Boolean
        get() = itunesClient.isOffline()

    override val statusMessage: String?
        get() = itunesClient.statusMessage()

    override suspend fun getCurrentAccountId(): String? = itunesClient.currentAccountId()

    override val isAuthorized: Boolean
        get() = itunesClient.isAuthorized()

    /** Apply a user-defined source nickname. */
    override fun setSourceAlias(id: SourceId, displayName: String?) {
        // The alias is applied to the selected source, so select has to run first. A null
        // displayName is passed through as is.
        store.select(id)
        store.setAlias(displayName)
    }

    /** Toggles native sync enablement. */
    override fun setSyncEnabled(enabled: Boolean) = store.setSyncEnabled(enabled)

    /** Creates an auth controller for the given scope. */
    override fun createAuthController(scope: CoroutineScope): AuthViewModel? = authSessionFactory(scope)

    /** Registers the active onboarding completion listener. */
    override fun setOnCompleteListener(onComplete: () -> Unit) =
        store.setOnComplete(false, onComplete)

    /** Marks the current onboarding profile as complete. */
    override suspend fun finishOnboarding() {
        // Completion runs on the default dispatcher, and the call suspends until it returns.
        withContext(Dispatchers.Default) { store.complete() }
    }

    /**
     * Without collection sync, collectors get a single default CollectionRestoreStatus and then
     * the flow completes.
     */
    override val itunesLibrarySyncStatus: Flow<CollectionRestoreStatus>
        get() = itunesLibrarySync?.status ?: flowOf(CollectionRestoreStatus())

    /** Sync progress, or null once the sync reports completion. */
    override val itunesLibrarySyncProgress: Flow<Float?>
        get() = itunesLibrarySyncProgressSource?.debugStatus
            ?.map { state -> state.progress.takeUnless { state.isComplete } }
            ?.distinctUntilChanged()
            ?: flowOf<Float?>(null)

    /**
     * Retries iTunes library access and sync.
     */
    override fun refreshiTunesSync() {
        // Does nothing when no collection sync was supplied.
        itunesLibrarySync?.retry()
    }

    /**
     * The session is refreshed before the migration check. A null auth client makes the result
     * false.
     */
    override suspend fun isMigrationRequired(): Boolean {
        authClient?.refresh()
        val result = authClient?.requiresMigration(false) ?: false
        return result
    }

    /**
     * The refresh runs before the sync check, as in isMigrationRequired.
     */
    override suspend fun isOnboardingComplete(): Boolean {
        authClient?.refresh()
        // True only when syncIfNeeded returns exactly true. A null sync object counts as false.
        val needsSync = (itunesLibrarySync?.syncIfNeeded() == true)
        // A true result also stops the view model's collection sync before returning.
        if (needsSync) shellViewModel.stopCollectionSync()
        return needsSync
    }

    override suspend fun isPermissionGranted(): Boolean {
        // The track count is checked first. The library check runs only when the count is zero,
        // because || stops at the first true side.
        return getTotalSourcesCount() > 0 || itunesLibrarySync?.hasLibrary() == true
    }

    override suspend fun onboardingStatus(): OnboardingStatus {
        // Session loading runs on the default dispatcher.
        return withContext(Dispatchers.Default) {
            shellViewModel.loadSession()
        }
    }

    /** Closes the onboarding controller. */
    override fun close() {
        // Closes the controller that the view model holds, not a copy kept here.
        store.close()
    }

    /** Get total tracks count across all sources. */
    override suspend fun getTotalSourcesCount(): Int {
        // An AND filter with no conditions matches every track.
        return withContext(Dispatchers.Default) {
            // A failed count result becomes 0, which also makes isPermissionGranted depend on the
            // library check alone.
            trackRepository.getTrackCount(AndFilter(emptyList(), LogicalOperator.AND))
                .getOrNull() ?: 0
        }
    }

    /** Get tracks for preview. */
    override suspend fun getPreviewTracks(limit: Int): List<ImageItem> {
        // Reads the first page from offset 0. A failed query gives an empty list, and tracks that
        // fromTrack maps to null are dropped, so the list can be shorter than limit. For example,
        // a limit of 10 with two tracks that cannot be converted returns 8 items.
        return withContext(Dispatchers.Default) {
            (trackRepository.getTracksPage(
                AndFilter(emptyList(), LogicalOperator.AND),
                limit,
                0
            ).getOrNull() ?: emptyList()).mapNotNull { ImageItemFactory.fromTrack(it) }
        }
    }
}

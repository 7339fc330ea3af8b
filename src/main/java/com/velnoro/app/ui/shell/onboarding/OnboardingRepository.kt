package com.velnoro.app.ui.shell.onboarding

import com.velnoro.app.BrowserLauncher
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.shell.settings.ConnectionMessages
import com.velnoro.app.ui.screens.sources.FileSourceType
import com.velnoro.p3.ui.screens.connect.SourceConnectViewModel
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.LogicalOperator
import com.velnoro.p3.domain.images.ImageItemFactory
import com.velnoro.p3.domain.onboarding.OnboardingController
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.domain.session.SessionStore
import com.velnoro.p3.domain.status.OnboardingStatus
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.files.normalizeOrNull
import com.velnoro.p3.platform.oauth.ServiceAuth
import com.velnoro.p3.platform.rekordbox.RekordboxLibrary
import com.velnoro.p3.platform.restore.RestoreRepository
import com.velnoro.p3.platform.restore.RestoreResult
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.tangle.platform.AuthResult
import com.velnoro.tangle.platform.AuthState
import com.velnoro.tangle.platform.DevicePlatform
import com.velnoro.tangle.platform.NetworkStatus
import com.velnoro.tangle.platform.PlatformInfo
import com.velnoro.p3.domain.sync.collection.CollectionRestoreStatus
import com.velnoro.p3.domain.sync.collection.CollectionSync
import com.velnoro.p3.platform.auth.AuthSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The onboarding's sources over the program's own services (the repository OnboardingViewModel2
 * works through): a folder becomes a folder source of [sources] and syncs through [sync]; a music
 * service signs in and its source is made and synced, iTunes and Rekordbox connect, through the
 * sources' connect view model ([connect]); [controller] keeps the source being connected and
 * remembers that the onboarding is finished.
 */
class OnboardingRepository(
    private val controller: OnboardingController,
    private val sources: SourceRepository,
    private val sync: BackgroundSyncService,
    private val tags: TagRepository,
    private val sessionStore: SessionStore,
    private val preferences: PreferencesRepository,
    private val bandcamp: DevicePlatform,
    private val restore: RestoreRepository,
    private val connect: SourceConnectViewModel,
    private val bandcampProfile: PlatformInfo,
    private val bandcampAccount: NetworkStatus,
    private val session: AuthSession,
    private val cloud: CollectionSync,
    private val auth: () -> AuthViewModel?,
) : OnboardingSourceRepository {
    private val syncEnabled = MutableStateFlow(preferences.isAnalyticsEnabled())

    override fun observeSyncEnabled(): StateFlow<Boolean> = syncEnabled

    override fun setSyncEnabled(enabled: Boolean) {
        syncEnabled.value = enabled
        controller.setSyncEnabled(enabled)
    }

    /** The sign-in of the music service [sourceId] names, as the connect view model holds them. */
    private fun auth(sourceId: SourceId): ServiceAuth? = when (sourceId) {
        SourceId.Spotify -> connect.spotifyAuth
        SourceId.YouTube -> connect.youtubeAuth
        SourceId.SoundCloud -> connect.soundcloudAuth
        SourceId.Discogs -> connect.discogsAuth
        SourceId.Tidal -> connect.tidalAuth
        SourceId.AppleMusic -> connect.appleMusicAuth
        else -> null
    }

    override fun getSourceState(sourceId: SourceId): AuthState = auth(sourceId)?.authState?.value ?: AuthState.Disconnected

    override fun observeSource(sourceId: SourceId): Flow<AuthState> =
        connect.state.map { it.states[sourceId] ?: AuthState.Disconnected }.distinctUntilChanged()

    override fun isSyncing(): Boolean = sync.syncStates.value.values.any { it is SyncState.Completed }

    override fun getSyncStates(): StateFlow<Map<Source, SyncState>> = sync.syncStates

    /** The Spotify CSV step's Connect: the CSV picked in the file picker becomes its source, whose import starts. */
    override suspend fun getNextStep(): SourceSyncState = connect.pickSpotifyCsv()

    override fun isLoggedIn(): Boolean = session.state.value is com.velnoro.p3.platform.auth.AuthState.ActiveSession

    override fun reset() = controller.reset()

    /** The program's sign-in to the user's Tangle account (the sign-in dialog's). */
    override fun createAuthController(scope: CoroutineScope): AuthViewModel? = auth()

    /** A signed-in account's cloud library, brought onto this device by its sync ([cloud]). */
    override fun observeCollection(): Flow<CollectionRestoreStatus?> = cloud.status

    override fun refresh() = cloud.resume()

    /** Whether the account signed in has a cloud library to import (its sync syncs only a supporter's). */
    override suspend fun hasCompletedSetup(): Boolean = cloud.hasLibrary()

    /** Starts the service's sign-in; the source's state then tells how it went. */
    override suspend fun prepareSource(sourceId: SourceId) {
        auth(sourceId)?.connect()
    }

    /**
     * Looks up and connects the Bandcamp profile named [code] ([bandcampProfile]), then the account
     * through Bandcamp's sign-in in the browser ([bandcampAccount]), whose source syncs, as Settings
     * → Bandcamp's Connect does.
     */
    override suspend fun submitCode(code: String): Result<Unit> {
        if (bandcampProfile.connect(code) != null) return Result.failure(IllegalArgumentException("Username doesn't exist."))
        val cookie = bandcampAccount.signInCookie()
            ?: return Result.failure(IllegalStateException("Signing in to Bandcamp in the browser isn't available here."))
        bandcampAccount.connect(cookie, null, null).profileError?.let { return Result.failure(IllegalArgumentException(ConnectionMessages.errorText(it))) }
        sources.getOrCreateBandcamp().onRight(sync::startSync)
        return Result.success(Unit)
    }

    /** Bandcamp's full-access sign-in, through its sign-in ([bandcamp]). */
    override suspend fun signInWithCredentials(serverUrl: String?, username: String?, password: String?): AuthResult =
        bandcamp.connect(username.orEmpty(), password.orEmpty())
            .fold({ AuthResult(isConnected = false, message = "Bandcamp didn't sign you in (${it.name}).") }, { AuthResult(isConnected = true) })

    /** Connects the Rekordbox library in the folder [accountId]; once it is, its source is made and syncs. */
    override suspend fun fetchRekordboxLibrary(accountId: String): RekordboxLibrary? =
        connect.connectCollection(accountId).also { library ->
            if (library is RekordboxLibrary.ConnectResultConnected) sources.getOrCreateRekordbox().onRight(sync::startSync)
        }

    override fun setActiveAccount(accountId: String) {
        normalizeOrNull(accountId)?.let(BrowserLauncher::openFolder)
    }

    override fun isSyncingAccount(accountId: String): Boolean = normalizeOrNull(accountId) != null

    override suspend fun addFileSource(sourceId: String, displayName: String, fileType: FileSourceType): Source.File? =
        when (fileType) {
            FileSourceType.LocalFolder -> sources.createLocalFolder(displayName, sourceId)
            FileSourceType.ExternalHarddrive -> sources.createExternalHarddrive(displayName, sourceId)
            FileSourceType.USB -> sources.createUSB(displayName, sourceId)
            FileSourceType.CD -> sources.createCD(displayName, sourceId)
        }.getOrNull()

    override suspend fun findFileSourceById(id: Long): Source.File? = sources.get(id)?.source as? Source.File

    /** The source [id] names: a music service's or iTunes' is made (and syncs) once signed in; others as they were connected. */
    override suspend fun findSource(id: SourceId): Source? = connect.getOrCreateSource(id) ?: sources.findSource(id.type, null)

    override suspend fun saveSource(source: Source) = sync.addSource(source)

    override suspend fun deleteSource(source: Source) = sync.removeSource(source)

    /** Restores the library from the backup at [accountId]. */
    override suspend fun restoreBackup(accountId: String): RestoreResult? = restore.restore(accountId)

    override suspend fun hasStoragePermission(): Boolean = true

    override suspend fun loadPreviewImages(count: Int): List<ImageItem>? =
        tags.getTracksPage(AndFilter(emptyList(), LogicalOperator.AND), count, 0).getOrNull()?.mapNotNull(ImageItemFactory::create)

    override fun setOnCompleteListener(listener: () -> Unit) = controller.setOnComplete(false, listener)

    override suspend fun finishOnboarding() = controller.complete()

    /** The tracks in the library so far. */
    override suspend fun getSourceCount(): Int = tags.getTrackCount(AndFilter(emptyList(), LogicalOperator.AND)).getOrNull() ?: 0

    override fun selectSource(sourceId: SourceId) = controller.select(sourceId)

    override fun pinSource(sourceId: SourceId) {
        controller.select(sourceId)
        controller.pin()
    }

    override fun unpinSource(sourceId: SourceId) {
        controller.select(sourceId)
        controller.unpin()
    }

    override suspend fun verifySourceFile(file: Source.File): Boolean {
        sync.registerFileSource(file)
        return true
    }

    override fun setSourceAlias(sourceId: SourceId, alias: String?) {
        controller.select(sourceId)
        controller.setAlias(alias)
    }

    override suspend fun loadStatus(): OnboardingStatus = sessionStore.load()

    override fun close() = controller.close()
}

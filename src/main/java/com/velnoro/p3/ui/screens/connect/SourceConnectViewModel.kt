/*
 * Backs the onboarding connect screen by turning user actions (username checks, Bandcamp cookies,
 * Rekordbox collections, folder sources, a Spotify CSV pick) into repository, auth and sync calls.
 * It also merges six auth connection flows into one state keyed by source id. verifyUsername and
 * connectBandcamp call startConnecting on the onboarding controller and then finishConnecting or
 * failConnecting, so each attempt moves the shared status through that order. Most source-creating
 * calls run on Dispatchers.Default. Repository results that come back as Left become null or a
 * Failed state rather than exceptions.
 */
package com.velnoro.p3.ui.screens.connect

import arrow.core.Either
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.file.FilePicker
import com.velnoro.p3.data.file.FileSelectionResult
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.onboarding.OnboardingController
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.domain.session.OnboardingStatus
import com.velnoro.p3.domain.session.SessionStore
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.collection.CollectionSyncStore
import com.velnoro.p3.domain.sync.connect.ConnectionChoice
import com.velnoro.tangle.platform.NetworkStatus
import com.velnoro.tangle.platform.PlatformInfo
import com.velnoro.p3.platform.applemusic.auth.AppleMusicAuth
import com.velnoro.p3.platform.context.PlatformContext
import com.velnoro.p3.platform.discogs.auth.DiscogsClientProvider
import com.velnoro.p3.platform.itunes.ITunesErrorMapper
import com.velnoro.p3.platform.itunes.ITunesLibraryReader
import com.velnoro.p3.platform.rekordbox.RekordboxLibrary
import com.velnoro.p3.platform.rekordbox.RekordboxLoader
import com.velnoro.p3.platform.restore.RestoreRepository
import com.velnoro.p3.platform.restore.RestoreResult
import com.velnoro.p3.platform.soundcloud.auth.SoundcloudAuthManager
import com.velnoro.p3.platform.spotify.api.SpotifyAuth
import com.velnoro.p3.platform.tidal.auth.TidalAuthRepository
import com.velnoro.p3.platform.youtube.api.YoutubeAuth
import com.velnoro.app.ui.screens.sources.FileSourceType
import com.velnoro.app.ui.shell.onboarding.SourceSyncState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

class SourceConnectViewModel(
    val status: OnboardingController,
    val restoreService: RestoreRepository,
    val fileStore: PlatformContext,
    val sourceRepository: SourceRepository,
    val sessionStore: SessionStore,
    val spotifyAuth: SpotifyAuth,
    val youtubeAuth: YoutubeAuth,
    val soundcloudAuth: SoundcloudAuthManager,
    val discogsAuth: DiscogsClientProvider,
    val tidalAuth: TidalAuthRepository,
    val appleMusicAuth: AppleMusicAuth,
    private val userLookup: PlatformInfo,
    private val preferences: PreferencesRepository,
    private val backgroundSync: BackgroundSyncService,
    private val itunesClient: ITunesLibraryReader,
    private val bandcamp: NetworkStatus,
    private val analytics: AnalyticsTracker,
    private val rekordbox: RekordboxLoader,
    private val collectionSync: CollectionSyncStore?,
) {
    /**
     * Kotlin's combine is called twice on three flows each, giving two triples, and then once more
     * to merge them into the map. The result emits only after every one of the six flows has
     * emitted once, and again on each later change. Bandcamp, Rekordbox, Files, SpotifyCsv,
     * OpenSubsonic and iTunes get no entry in the map.
     */
    val state: Flow<OnboardingAuthState> = combine(
        combine(
            spotifyAuth.connectionState(),
            youtubeAuth.connectionState(),
            soundcloudAuth.connectionState(),
        ) { a, b, c -> Triple(a, b, c) },
        combine(
            discogsAuth.connectionState(),
            tidalAuth.connectionState(),
            appleMusicAuth.connectionState(),
        ) { a, b, c -> Triple(a, b, c) },
    ) { left, right ->
        OnboardingAuthState(
            states = mapOf(
                SourceId.Spotify to left.first,
                SourceId.YouTube to left.second,
                SourceId.SoundCloud to left.third,
                SourceId.Discogs to right.first,
                SourceId.Tidal to right.second,
                SourceId.AppleMusic to right.third,
            ),
        )
    }

    fun stopCollectionSync() {
        // When no collection sync store was supplied, this does nothing.
        collectionSync?.stop()
    }

    suspend fun loadSession(): OnboardingStatus = withContext(Dispatchers.Default) {
        sessionStore.load()
    }

    suspend fun restoreBackup(content: String): RestoreResult = withContext(Dispatchers.Default) {
        restoreService.restore(content)
    }

    suspend fun verifyUsername(username: String): Boolean {
        status.startConnecting()
        // The username is trimmed before lookup. Any Right counts as found and any Left is
        // reported as a missing user, whatever the Left holds.
        return when (userLookup.lookupUser(username.trim())) {
            is Either.Right -> {
                status.finishConnecting()
                true
            }
            is Either.Left -> {
                status.failConnecting("Username doesn't exist.")
                false
            }
        }
    }

    suspend fun connectBandcamp(
        username: String?,
        cookie: String?,
        rawCookie: String?,
    ): NetworkStatus.ConnectResult {
        status.startConnecting()
        // A non-null cookie wins and rawCookie is used only when cookie is null. If both are null,
        // connect receives null.
        val result = bandcamp.connect(cookie ?: rawCookie, null, null)
        if (result.connected) {
            status.finishConnecting()
        } else {
            // Only the connecting status is updated here. The result is returned unchanged
            // either way, so callers can inspect the failure themselves.
            status.failConnecting("Bandcamp didn’t connect.")
        }
        return result
    }

    suspend fun connectCollection(collectionPath: String): RekordboxLibrary = withContext(Dispatchers.Default) {
        // For each path, the lambda answers true for every connection choice except Cancel. This
        // method does not call startConnecting, finishConnecting or failConnecting.
        status.importRekordboxCollection(collectionPath) { path ->
            rekordbox.chooseConnection(path) != ConnectionChoice.Cancel
        }
    }

    suspend fun createFileSourceByIndex(
        name: String,
        path: String,
        index: Int,
    ): Source.File? = withContext(Dispatchers.Default) {
        val trimmedName = name.trim()
        val trimmedPath = path.trim()
        // A name or path that is blank after trimming, such as "  ", returns null before the
        // repository is called.
        if (trimmedName.isBlank() || trimmedPath.isBlank()) {
            return@withContext null
        }
        // Indexes 0 to 3 map to folder, external drive, USB and CD, and any other index, such as
        // -1 or 7, falls back to a local folder.
        val result = when (index) {
            0 -> sourceRepository.createLocalFolder(trimmedName, trimmedPath)
            1 -> sourceRepository.createExternalHarddrive(trimmedName, trimmedPath)
            2 -> sourceRepository.createUSB(trimmedName, trimmedPath)
            3 -> sourceRepository.createCD(trimmedName, trimmedPath)
            else -> sourceRepository.createLocalFolder(trimmedName, trimmedPath)
        }
        // A failed creation becomes null, so callers cannot tell a blank input from a repository
        // error.
        result.getOrNull()
    }

    suspend fun createFileSource(
        name: String,
        path: String,
        type: FileSourceType,
    ): Source.File? {
        // These numbers must match the branches in createFileSourceByIndex. Changing one side
        // alone would create the wrong kind of source.
        val index = when (type) {
            FileSourceType.LocalFolder -> 0
            FileSourceType.ExternalHarddrive -> 1
            FileSourceType.USB -> 2
            FileSourceType.CD -> 3
        }
        return createFileSourceByIndex(name, path, index)
    }

    suspend fun pickSpotifyCsv(): SourceSyncState {
        // A Cancelled pick and a picker error each map straight to a state without touching the
        // repository.
        return when (val result = FilePicker.pickFile()) {
            FileSelectionResult.Cancelled -> SourceSyncState.Cancelled
            is FileSelectionResult.FileSelectionError -> SourceSyncState.Failed
            is FileSelectionResult.FileSelected -> {
                // If the CSV source can't be created, the method returns Failed before any sync
                // starts. On success, sync starts with the same picked path before Started is
                // returned.
                val csv = sourceRepository.createSpotifyCsv(result.name(), result.path())
                    .rightOrNull() ?: return SourceSyncState.Failed
                backgroundSync.startSpotifyCsvSync(csv, result.path())
                SourceSyncState.Started(csv)
            }
        }
    }

    suspend fun getOrCreateSource(id: SourceId): Source? = withContext(Dispatchers.Default) {
        val source = when (id) {
            // These sources are connected through connectBandcamp, connectCollection and
            // createFileSource, so nothing is created or synced here.
            SourceId.Bandcamp, SourceId.Rekordbox, SourceId.Files -> null
            SourceId.Spotify -> getOrCreateSourceByType(SourceType.Spotify)
            SourceId.YouTube -> getOrCreateSourceByType(SourceType.YouTube)
            SourceId.SoundCloud -> getOrCreateSourceByType(SourceType.SoundCloud)
            // So have the Spotify CSV (its file picker) and the music servers (address and sign-in).
            SourceId.SpotifyCsv, SourceId.OpenSubsonic -> null
            SourceId.Discogs -> getOrCreateSourceByType(SourceType.Discogs)
            SourceId.Tidal -> getOrCreateSourceByType(SourceType.Tidal)
            SourceId.AppleMusic -> getOrCreateSourceByType(SourceType.AppleMusic)
            SourceId.ITunes -> getOrCreateITunesSource()
        }
        // Sync starts on every successful call, including when getOrCreate returned a source that
        // already existed.
        if (source != null) {
            backgroundSync.startSync(source)
        }
        source
    }

    private suspend fun getOrCreateSourceByType(type: SourceType): Source? {
        // A Left result is dropped to null, which also keeps getOrCreateSource from starting a
        // sync.
        return sourceRepository.getOrCreate(type).getOrNull()
    }

    // Keeps the iTunes source unchanged when the library location can't be read.
    private suspend fun getOrCreateITunesSource(): Source.ITunes? {
        // Both the iTunes source and its file source must be obtained. If the second fails, null
        // is returned even though the first may already exist.
        val itunesSource = sourceRepository.getOrCreateITunes().rightOrNull()
            ?: return null
        val itunesFileSource = sourceRepository.getOrCreateITunesFile().rightOrNull()
            ?: return null

        // The path is null when the library location is missing or blank, or when reading the
        // snapshot throws.
        val path = try {
            val snapshot = itunesClient.readSnapshot()
            snapshot.libraryLocation?.takeIf { it.isNotBlank() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other read errors are tracked with a code from ITunesErrorMapper, tagged with the
            // onboarding surface, and then treated as having no path.
            analytics.track(
                "platform.connect_failed",
                mapOf(
                    "platform" to "itunes",
                    "error_domain" to "itunes_library",
                    "error_code" to ITunesErrorMapper.map(e).code(),
                    "surface" to "onboarding",
                ),
            )
            null
        } ?: return itunesSource

        // The new path is written to the iTunes source through the repository, and a copy of the
        // file source is upserted with the same rootPath. The object returned below is the one
        // read before this update.
        sourceRepository.updateRootPath(itunesSource.id, path)
        val updatedFile = itunesFileSource.copy(rootPath = path)
        sourceRepository.upsert(updatedFile)
        return itunesSource
    }
}

package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.platform.applemusic.auth.AppleMusicAuth
import com.velnoro.p3.platform.discogs.api.DiscogsApi
import com.velnoro.p3.platform.discogs.auth.DiscogsClientProvider
import com.velnoro.p3.ui.screens.connect.SourceConnectViewModel
import com.velnoro.p3.platform.itunes.ITunesLibraryAccess
import com.velnoro.p3.platform.itunes.ITunesLibraryReader
import com.velnoro.app.ui.screens.sources.musicservers.MusicServersViewModel
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicClient
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicCoverClient
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicLibrarySync
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicRepository
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicSignInService
import com.velnoro.p3.platform.opensubsonic.SignedInAccountsMonitor
import com.velnoro.p3.platform.opensubsonic.UnreachableHostsMonitor
import com.velnoro.p3.platform.rekordbox.Deck
import com.velnoro.p3.platform.rekordbox.RekordboxBackupService
import com.velnoro.p3.platform.rekordbox.RekordboxLoader
import com.velnoro.p3.platform.soundcloud.SoundcloudApi
import com.velnoro.p3.platform.spotifycsv.SpotifyCsvImporter
import com.velnoro.p3.domain.sync.connect.ConnectionRepository
import com.velnoro.p3.ui.screens.sources.DialogController
import com.velnoro.p3.ui.screens.sources.injection.AppleMusicViewModel
import com.velnoro.p3.ui.shell.connection.ConnectionStateHolder
import com.velnoro.tangle.platform.AppleMusicStorefrontApi
import com.velnoro.tangle.platform.BandcampApi
import com.velnoro.tangle.platform.BandcampSignInStandIn
import com.velnoro.tangle.platform.BandcampWebSignIn
import com.velnoro.tangle.platform.NetworkStatus
import com.velnoro.tangle.platform.PlatformInfo
import com.velnoro.p3.platform.bandcampdownloads.BandcampCollectionSource
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownloadCache
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownloadCounter
import com.velnoro.tangle.platform.DevicePlatform
import com.velnoro.p3.platform.soundcloud.auth.SoundcloudAuthManager
import com.velnoro.p3.platform.spotify.api.SpotifyApi
import com.velnoro.p3.platform.spotify.api.SpotifyAuth
import com.velnoro.p3.platform.tidal.auth.TidalAuthRepository
import com.velnoro.p3.platform.tidal.auth.TidalAuthenticator
import com.velnoro.p3.platform.youtube.api.YouTubeAuth
import com.velnoro.p3.platform.youtube.api.YouTubeChannels
import com.velnoro.p3.ui.screens.sources.itunes.ITunesSourceViewModel
import com.velnoro.p3.ui.screens.sources.tidal.TidalSourcesViewModel
import com.velnoro.p3.domain.sync.live.FolderLiveSync
import com.velnoro.p3.domain.sync.live.LiveSyncController
import com.velnoro.p3.domain.sync.live.LiveSyncRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.platform.oauth.ServiceLibrarySync
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * The sources part's definitions, for the ui module to take in with includes(sourcesDefinitions);
 * each is built as AppFactories builds it.
 */
val sourcesDefinitions = module {
    // The file sources (folders added on the Sources page or dropped onto the window).
    single {
        FilesSourceViewModel(
            repository = get(),
            tagResolver = get(),
            syncService = get(),
            analytics = get(),
            liveSyncSource = getOrNull(),
            liveSyncController = getOrNull(),
        )
    }
    single { FileSourceDependencies(importer = get(), sourceStore = get(), fileRepository = get(), analytics = get()) }
    // Live sync: the folders switched on are watched, and synced when their files change.
    single(createdAtStart = true) { FolderLiveSync(get(), get(), get(), get(named("AppScope"))) } binds arrayOf(LiveSyncRepository::class, LiveSyncController::class)

    // Music servers (OpenSubsonic, Funkwhale).
    single { OpenSubsonicClient() }
    single { SignedInAccountsMonitor(get()) }
    single { OpenSubsonicRepository(get(), get(), get()) }
    single { OpenSubsonicLibrarySync(get(), get(), get()) }
    single { OpenSubsonicSignInService() }
    // The music servers' page; a Bandcamp server is signed in here while Bandcamp through a server is on
    // (AppFactories' myServersEnabled).
    single {
        MusicServersViewModel(
            openSubsonicRepository = get(), openSubsonicAccountStore = get(), sourceRepository = get(), trackRepository = get(),
            syncService = get(), settingsStore = get(), networkAvailable = get<FeatureFlags>().bandcampEnabled(), signInService = get(),
        )
    }
    single { OpenSubsonicCoverClient(get(), get()) }
    single { UnreachableHostsMonitor(get(), get(named("AppScope"))) }

    single { RekordboxBackupService(get()) }
    // Live sync into Rekordbox's own database: a stand-in that checks the library and refuses to write.
    single { Deck(get()) }
    // Bandcamp's full-access sign-in: a stand-in (nobody signs in).
    single<DevicePlatform> { BandcampSignInStandIn() }
    // Bandcamp: the public profile, the browser sign-in's cookie, its collection's sync and the page.
    single { BandcampWebSignIn(get()) }
    single { BandcampApi(get(), get()) }
    single { PlatformInfo(get(), get()) }
    single { NetworkStatus(get(), get(), get(), get(), get()) }
    single { BandcampCollectionSource(get()) }
    single { BandcampDownloadCache() }
    single { BandcampDownloadCounter() }
    single {
        // As AppFactories builds it.
        SourcesViewModel(
            sourceRepository = get(),
            platformSession = get(),
            bandcampProvider = get(),
            syncService = get(),
            analytics = get(),
            preferences = get(),
            connector = get(),
            features = get(),
            accountClient = get(),
            sourceObserver = get(),
            downloadsSession = getOrNull(),
            syncTrigger = getOrNull(),
            collectionSyncer = getOrNull(),
            statsService = getOrNull(),
        )
    }
    // A connect that meets an earlier account's or library's data waits here for the user's choice.
    single { ConnectionRepository() }
    single { ConnectionStateHolder(connector = get(), scope = get(named("AppScope"))) }

    // Rekordbox (its library folder's XML export) and the Spotify CSV import: their syncs and pages.
    single { RekordboxLoader(get(), get(), get(), get()) }
    single { SpotifyCsvImporter(get()) }
    single {
        DialogController(
            preferences = get(),
            sourceRepository = get(),
            syncService = get(),
            rekordboxRepository = get(),
            analytics = get(),
            sourceObserver = get(),
            rekordboxLoader = get(),
        )
    }
    single {
        SpotifyCsvSourceViewModel(
            sourceRepository = get(),
            platformRepository = get(),
            syncService = get(),
            spotifyCsvImporter = get(),
            analytics = get(),
            flags = get(),
        )
    }

    // The music services: their sign-ins (stand-ins, keeping their tokens in the settings' file), their
    // clients and their pages.
    single { SpotifyAuth(get(), get()).also { it.keepIn(get()) } }
    single { SpotifyApi(get()) }
    single { YouTubeAuth().also { it.keepIn(get()) } }
    single { YouTubeChannels(get()) }
    single { SoundcloudAuthManager().also { it.keepIn(get()) } }
    single { DiscogsClientProvider(get(), get()).also { it.keepIn(get()) } }
    single { DiscogsApi(get()) }
    single { TidalAuthRepository().also { it.keepIn(get()) } }
    single { TidalAuthenticator(get()) }
    single { AppleMusicAuth().also { it.keepIn(get()) } }
    single { AppleMusicStorefrontApi(get()) }
    single { SoundcloudApi(get()) }
    // The sync of their accounts: each one's playlists become its source's lists.
    single {
        ServiceLibrarySync(
            get(),
            mapOf(
                SourceType.Spotify to lazy { get<SpotifyApi>() },
                SourceType.YouTube to lazy { get<YouTubeChannels>() },
                SourceType.Soundcloud to lazy { get<SoundcloudApi>() },
                SourceType.Discogs to lazy { get<DiscogsApi>() },
                SourceType.Tidal to lazy { get<TidalAuthenticator>() },
                SourceType.AppleMusic to lazy { get<AppleMusicStorefrontApi>() },
                SourceType.Bandcamp to lazy { get<BandcampApi>() },
            ),
        )
    }
    single {
        SoundcloudSourceViewModel(
            soundCloudSource = get(),
            soundCloudAccountApi = get(),
            preferences = get(),
            tagRepository = get(),
            syncOrchestrator = get(),
            sourceRepository = get(),
            analytics = get(),
            sourceObserver = get(),
        )
    }
    single {
        AppleMusicViewModel(
            appleMusicAuth = get(),
            appleMusicApi = get(),
            preferences = get(),
            tagRepository = get(),
            syncService = get(),
            sourceRepository = get(),
            analytics = get(),
            tagObserver = get(),
        )
    }
    single {
        SpotifySourceViewModel(
            spotifyAuth = get(),
            spotifyApi = get(),
            preferences = get(),
            tagRepository = get(),
            backgroundSync = get(),
            sourceRepository = get(),
            analytics = get(),
            sourceObserver = get(),
        )
    }
    single {
        YouTubeSourceViewModel(
            youTubeAccount = get(),
            youTubeChannels = get(),
            preferences = get(),
            tagRepository = get(),
            syncService = get(),
            sourceRepository = get(),
            analytics = get(),
            sourceObserver = get(),
        )
    }
    // The Discogs page's view model.
    single {
        com.velnoro.p3.ui.screens.sources.SourcesViewModel(
            discogsClientProvider = get(),
            discogsApi = get(),
            preferencesRepository = get(),
            tagRepository = get(),
            backgroundSyncService = get(),
            sourceRepository = get(),
            analyticsTracker = get(),
        )
    }
    single {
        TidalSourcesViewModel(
            tidalAuth = get(),
            tidalClient = get(),
            preferences = get(),
            tagFetcher = get(),
            backgroundSync = get(),
            sourceRepository = get(),
            analytics = get(),
            tagObserver = get(),
        )
    }

    // The iTunes library (its XML file).
    single { ITunesLibraryAccess(get()) }
    single { ITunesLibraryReader(get()) }
    single {
        ITunesSourceViewModel(
            tagRepository = get(),
            syncService = get(),
            sourceRepository = get(),
            analytics = get(),
            libraryReader = get(),
            libraryAccess = get(),
            settingsStore = get(),
        )
    }

    // The onboarding's connect steps (its repository connects each chosen source through it), as AppFactories builds it.
    single {
        SourceConnectViewModel(
            status = get(), restoreService = get(), fileStore = get(), sourceRepository = get(), sessionStore = get(),
            spotifyAuth = get(), youtubeAuth = get(), soundcloudAuth = get(), discogsAuth = get(), tidalAuth = get(),
            appleMusicAuth = get(), userLookup = get(), preferences = get(), backgroundSync = get(), itunesClient = get(),
            bandcamp = get(), analytics = get(), rekordbox = get(), collectionSync = getOrNull(),
        )
    }
}

package com.velnoro.p3.di

import com.velnoro.mobile.ui.shell.host.NoticeBus
import com.velnoro.p3.ui.shell.storedemo.storeDemoDefinitions
import com.velnoro.app.settings.SyncIdleMonitor
import com.velnoro.app.ui.screens.sources.sourcesDefinitions
import com.velnoro.app.ui.screens.tracks.playlist.playlistsDefinitions
import com.velnoro.app.ui.shell.onboarding.onboardingDefinitions
import com.velnoro.app.ui.screens.tracks.tracksDefinitions
import com.velnoro.app.ui.shell.library.graphDefinitions
import com.velnoro.app.ui.shell.library.libraryDefinitions
import com.velnoro.app.ui.shell.settings.settingsDefinitions
import com.velnoro.app.ui.shell.sidebar.sidebarDefinitions
import com.velnoro.app.ui.shell.syncresolve.syncResolveDefinitions
import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackController
import com.velnoro.p3.analytics.AnalyticsController
import com.velnoro.p3.analytics.AnalyticsStandIn
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.app.background.BackgroundStateMonitor
import com.velnoro.p3.app.sleep.SleepPolicy
import com.velnoro.p3.app.signals.SyncSignals
import com.velnoro.p3.data.analysis.analysisDefinitions
import com.velnoro.p3.data.merge.mergeDefinitions
import com.velnoro.p3.data.storeDataDefinitions
import com.velnoro.p3.data.storeDatabaseDefinitions
import com.velnoro.p3.domain.applink.AppLinkRouter
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.links.PendingLinkRepository
import com.velnoro.p3.domain.playback.PlaybackController
import com.velnoro.p3.domain.sync.syncDefinitions
import com.velnoro.p3.domain.undo.UndoController
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.backup.BackupService
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownloadObserver
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownloadResolver
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownloader
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.platform.features.DevOptionsStore
import com.velnoro.p3.platform.features.RemoteFeatureFlags
import com.velnoro.p3.platform.files.DataEraser
import com.velnoro.p3.platform.matchcache.matchCacheDefinitions
import com.velnoro.p3.platform.tangle.PlaylistMatchReadiness
import com.velnoro.p3.platform.tangle.TransportListeners
import com.velnoro.p3.playback.playbackDefinitions
import com.velnoro.p3.ui.shell.about.AboutViewModel
import com.velnoro.p3.ui.filterstate.filtersDefinitions
import com.velnoro.app.ui.shell.inbox.inboxDefinitions
import com.velnoro.p3.ui.shell.auth.accountDefinitions
import com.velnoro.payments.ui.shell.membership.membershipDefinitions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import com.velnoro.p3.platform.search.searchDefinitions
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Starts Koin with the given modules and returns the application; Main calls it once, before the
 * window opens.
 */
fun initKoin(vararg modules: Module): KoinApplication = startKoin { modules(modules.toList()) }

/**
 * The logger, the notifications and the "AppScope" scope that long-lived work runs in. The scope
 * has a SupervisorJob, so one failed child does not cancel the others.
 */
val coreModule: Module = module {
    single { AppLogger.instance }
    single { FeedbackSink() }
    single<CoroutineScope>(named("AppScope")) { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
}

/** The library database and its DAOs, in the data folder. */
val databaseModule: Module = module {
    includes(storeDatabaseDefinitions)
}

/** The repositories over the database and the stored settings. */
val dataModule: Module = module {
    includes(storeDataDefinitions)
}

/** The domain services: undo, and the router that hands the links the program is opened with to their screen. */
val domainModule: Module = module {
    single { UndoController() }
    single { PendingLinkRepository() }
    single { AppLinkRouter(get()) }
    includes(analysisDefinitions)
    includes(mergeDefinitions)
}

/**
 * The player, the remote playback it hands over to, the sleep policy (the computer stays awake
 * while music plays or a sync runs) and the monitor of what plays and runs in the background.
 */
val playbackModule: Module = module {
    single { PlaybackController() }
    single { RemotePlaybackController(nowMillis = ClockTimeMillisRef) }
    single { SyncIdleMonitor(playback = get(), syncService = get(), scope = get(named("AppScope"))) }
    single<SleepPolicy> { get<SyncIdleMonitor>() }
    single {
        BackgroundStateMonitor(
            appState = get(), syncService = get(), collectionSyncStatus = get(), collectionSyncState = get(),
            libraryState = get(), analytics = get(), featureFlags = get(), scope = get(named("AppScope")),
            playbackQueue = get(), remotePlayback = get(), bandcampDownloads = getOrNull(),
        )
    }
    includes(playbackDefinitions)
}

/** The sync engine and the cloud library. */
val syncModule: Module = module {
    includes(syncDefinitions)
}

/**
 * The desktop's own services: the database backup, the network watch that Main keeps playlist
 * matching ready with, the feature flags and their refresh when the window comes to the front, the
 * sync signals, the data eraser and the match cache.
 */
val platformModule: Module = module {
    single { BackupService(get(), get()) }
    single { PlaylistMatchReadiness() }
    single { TransportListeners(get(named("AppScope"))) }
    single { RemoteFeatureFlags(get(named("AppScope"))) } binds arrayOf(FeatureFlags::class, DevOptionsStore::class)
    includes(featuresModule)
    single { SyncSignals(get()) }
    single { DataEraser(get(), get()) }
    includes(matchCacheDefinitions)
}

/**
 * The HTTP client, the clients of the program's own server and the JSON they read, and the sign-in
 * to the user's account.
 */
val networkModule: Module = module {
    single { Json { ignoreUnknownKeys = true } }
    includes(accountDefinitions)
}

/** The music services' clients, and the Bandcamp purchase downloads (a stand-in). */
val integrationsModule: Module = module {
    single { BandcampDownloader() }
    single { BandcampDownloadObserver() }
    single { BandcampDownloadResolver() }
}

/** Product analytics. */
val analyticsModule: Module = module {
    single { AnalyticsStandIn() }.binds(arrayOf(AnalyticsTracker::class, AnalyticsController::class))
}

/** The screens' view models and controllers. */
val uiModule: Module = module {
    single { AboutViewModel(repository = get(), scope = get(named("AppScope"))) }
    single { NoticeBus() }
    includes(sourcesDefinitions)
    includes(tracksDefinitions)
    includes(libraryDefinitions)
    includes(sidebarDefinitions)
    includes(filtersDefinitions)
    includes(settingsDefinitions)
    includes(playlistsDefinitions)
    includes(graphDefinitions)
    includes(membershipDefinitions)
    includes(syncResolveDefinitions)
    includes(onboardingDefinitions)
    includes(inboxDefinitions)
    includes(searchDefinitions)
    includes(storeDemoDefinitions)
}

package com.velnoro.p3.di

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.settings.SyncIdleMonitor
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.screens.sources.FilesSourceViewModel
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.p3.ui.screens.tags.TagsViewModel
import com.velnoro.app.ui.shell.sidebar.ShellSidebarController
import com.velnoro.p3.app.background.BackgroundStateMonitor
import com.velnoro.p3.app.sleep.SleepPolicy
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownloadObserver
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownloadResolver
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.applink.AppLinkRouter
import com.velnoro.p3.domain.core.LibraryRepository
import com.velnoro.p3.domain.feedback.FeedbackCoordinator
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.collection.CollectionProgressSource
import com.velnoro.p3.domain.sync.collection.CollectionSync
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.undo.UndoController
import com.velnoro.p3.domain.update.UpdateChecker
import com.velnoro.p3.domain.update.UpdateInstaller
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.backup.BackupService
import com.velnoro.p3.platform.foreground.ForegroundFeatureRefresher
import com.velnoro.p3.platform.tangle.PlaylistMatchReadiness
import com.velnoro.p3.platform.tangle.TransportListeners
import com.velnoro.p3.ui.shell.about.AboutViewModel
import com.velnoro.p3.ui.shell.accountswitch.AccountSwitchViewModel
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class KoinModulesTest {
    /** The modules in Main's order; a service the start reaches that nothing defines fails here. */
    @Test
    fun theModulesMainNamesResolveTheStartsServices() {
        val dataFolder = Files.createTempDirectory("koin-modules").toFile()
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = koinApplication {
            modules(
                coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
                domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
                analyticsModule, updateModule, uiModule,
            )
        }.koin
        try {
            koin.get<AppLogger>()
            assertSame(koin.get<FeedbackSink>(), koin.get<FeedbackCoordinator>())
            koin.get<UndoController>()
            koin.get<PreferencesRepository>()
            koin.get<BackupService>()
            koin.get<AppLinkRouter>()
            koin.get<UpdateInstaller>()
            koin.get<UpdateChecker>()
            koin.get<CollectionSync>()
            koin.get<CollectionProgressSource>()
            koin.get<BackgroundSyncService>()
            koin.get<LibraryRepository>()
            koin.get<AboutViewModel>()
            koin.get<PlaylistMatchReadiness>()
            koin.get<TransportListeners>()
            koin.get<AuthSession>()
            koin.get<ForegroundFeatureRefresher>()
            assertSame(koin.get<SyncIdleMonitor>(), koin.get<SleepPolicy>())
            koin.get<FilesSourceViewModel>()
            koin.get<AccountSwitchViewModel>()
            koin.get<AuthViewModel>()
            koin.get<TrackListViewModel>()
            koin.get<TracksScreenDependencies>()
            // The tags screen's lists, searched, sorted and counted over the store.
            koin.get<TagsViewModel>()
            koin.get<ShellSidebarController>()
            koin.get<PlayerViewModel>()
            koin.get<BackgroundStateMonitor>()
            koin.get<BandcampDownloadObserver>().start()
            koin.get<BandcampDownloadResolver>().start()
            assertEquals(dataFolder, koin.get<LibraryDatabase>().file.parentFile)
        } finally {
            runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
            koin.getOrNull<LibraryDatabase>()?.close()
            koin.close()
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            dataFolder.deleteRecursively()
        }
    }
}

package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.repair.CombinedListRepairViewModel
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.platform.features.FeatureOverrides
import com.velnoro.p3.platform.mock.MockPlatformRepository
import com.velnoro.p3.platform.tangle.ServerEnvironmentSource
import com.velnoro.p3.ui.jank.PlaylistOrderer
import com.velnoro.p3.ui.jank.StressViewModel
import com.velnoro.p3.ui.shell.ShellFlagStore
import com.velnoro.app.BrowserLauncher
import com.velnoro.dedupe.ui.screens.settings.SettingsViewModel
import com.velnoro.dedupe.ui.screens.settings.StorageSettingsController
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.domain.playback.cache.AudioCache
import com.velnoro.p3.platform.browserextension.BrowserExtensionClient
import com.velnoro.p3.platform.context.PlatformContext
import com.velnoro.p3.platform.restore.RestoreRepository
import org.koin.core.qualifier.named
import org.koin.dsl.module
import com.velnoro.p3.domain.sync.live.FolderLiveSync
import com.velnoro.p3.domain.sync.live.LiveSyncConfig
import com.velnoro.p3.domain.sync.live.LiveSyncFeed
import kotlin.time.Clock
import java.io.File

/**
 * The settings part's definitions, for the ui module to take in with includes(settingsDefinitions);
 * each is built as AppFactories builds it.
 */
val settingsDefinitions = module {
    single { RestoreRepository(get()) }
    // The Bandcamp audio kept on this device, in the data folder.
    single { AudioCache(File(DatabaseLocation.dataFolder(), "audio-cache")) }
    single {
        StorageSettingsController(
            preferences = get(),
            restoreRepository = get(),
            analytics = get(),
            audioCache = get(),
            dataEraser = get(),
        )
    }
    single { PlatformContext() }
    single { BrowserExtensionClient(get()) }
    // Live sync's settings and history over the folder live sync, and the ignored differences
    // of the sync review.
    single<LiveSyncFeed> { get<FolderLiveSync>() }
    single<LiveSyncConfig> { get<FolderLiveSync>() }
    single { SyncSettingsModel(get(), get(), get(), get(), get(), get(), Clock.System, get(named("AppScope"))) }
    single { IgnoredChangesViewModel(reviewRepository = get()) }
    single { BrowserExtensionViewModel(get(), BrowserLauncher::open, get(named("AppScope"))) }
    single { BrowserSessionViewModel(get(), get<FeatureFlags>().browserSessionImportEnabled, get(named("AppScope"))) }
    // The developer options popover's switches, server environment, mock platforms, performance
    // probe and combined-list repair.
    single { FeatureOverrides(get()) }
    single { ServerEnvironmentSource() }
    single { MockPlatformRepository(get(named("AppScope"))) }
    single { ShellFlagStore(get()) }
    single { CombinedListRepairViewModel(get(), get(named("AppScope"))) }
    single { StressViewModel(get(), PlaylistOrderer(get(), get(), get()) { get<BackgroundSyncService>().syncStates().value.keys }) }
    // The account and auth dependencies use getOrNull, so the view model can be built even when
    // those bindings are not registered.
    single {
        SettingsViewModel(
            platform = get(),
            preferences = get(),
            feedback = get(),
            features = get(),
            analytics = get(),
            navigator = get(),
            stateHolder = get(),
            connector = get(),
            rekordboxSync = get(),
            authClient = getOrNull(),
            authState = getOrNull(),
            emailCoordinator = getOrNull(),
            accountService = getOrNull(),
            appLogger = getOrNull(),
            oauthSession = getOrNull(),
            screenId = getOrNull(qualifier = named("appVersion")) ?: "",
            collectionSync = getOrNull(),
        )
    }
}

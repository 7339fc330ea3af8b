package com.velnoro.p3.domain.sync

import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.domain.sync.collection.CloudLibrarySync
import com.velnoro.p3.domain.sync.collection.CollectionProgressSource
import com.velnoro.p3.domain.sync.collection.CollectionSync
import com.velnoro.p3.domain.sync.collection.CollectionSyncAccountSwitchGate
import com.velnoro.p3.domain.sync.collection.CollectionSyncController
import com.velnoro.p3.domain.sync.collection.CollectionSyncQueue
import com.velnoro.p3.domain.sync.folder.FolderSyncService
import com.velnoro.p3.domain.sync.track.MetadataSyncUseCase
import com.velnoro.p3.domain.sync.track.SyncScheduler
import com.velnoro.p3.platform.itunes.ITunesLibrarySync
import com.velnoro.p3.platform.oauth.ServiceLibrarySync
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicLibrarySync
import com.velnoro.p3.platform.rekordbox.RekordboxLoader
import com.velnoro.p3.platform.spotifycsv.SpotifyCsvImporter
import com.velnoro.p3.domain.PreferencesRepository
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The sync engine's and the cloud library's definitions, for syncModule to take in with
 * includes(syncDefinitions). A music service's SyncService joins the list in [SyncServices]. The
 * cloud library takes the sign-in session (AuthSession) when one is defined; without it, it never
 * syncs.
 */
val syncDefinitions = module {
    single { SourceLibraryWriter(get()) }
    single { SyncServices(listOf(FolderSyncService(get(), getOrNull()), get<SpotifyCsvImporter>(), get<RekordboxLoader>(), get<ServiceLibrarySync>(), get<OpenSubsonicLibrarySync>(), ITunesLibrarySync(get(), get()))) }
    single<SyncService> { get<SyncServices>() }
    single<BackgroundSyncService> {
        BackgroundSyncServiceImpl(
            sources = get(),
            database = get(),
            services = get(),
            scope = get(named("AppScope")),
            tagRepository = getOrNull(),
            collectionStatus = get<CloudLibrarySync>().syncDebugStatus,
            reviews = getOrNull(),
            reviewEverySync = getOrNull<PreferencesRepository>()?.let { preferences -> { preferences.isMergeDialogEnabled() } } ?: { false },
        )
    }
    single { CloudLibraryApi() }
    single { CloudLibrarySync(get(), get(), getOrNull(), get(), get(), get(named("AppScope"))) }
    single<CollectionSync> { get<CloudLibrarySync>() }
    single<CollectionProgressSource> { get<CloudLibrarySync>() }
    single<CollectionSyncController> { get<CloudLibrarySync>() }
    single<CollectionSyncQueue> { get<CloudLibrarySync>() }
    single<CollectionSyncAccountSwitchGate> { get<CloudLibrarySync>() }
    single { PullToSyncPreferences(get()) }
    single { SyncScheduler(get()) }
    single { MetadataSyncUseCase(get(), get()) }
}

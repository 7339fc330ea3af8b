package com.velnoro.p3.domain.sync

import com.velnoro.p3.domain.sync.folder.FolderSyncService
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The sync engine's definitions, for syncModule to take in with includes(syncDefinitions). A
 * music service's SyncService joins the list in [SyncServices].
 */
val syncDefinitions = module {
    single { SyncServices(listOf(FolderSyncService(get(), getOrNull()))) }
    single<SyncService> { get<SyncServices>() }
    single<BackgroundSyncService> {
        BackgroundSyncServiceImpl(
            sources = get(),
            database = get(),
            services = get(),
            scope = get(named("AppScope")),
            tagRepository = getOrNull(),
        )
    }
    single { PullToSyncPreferences(get()) }
}

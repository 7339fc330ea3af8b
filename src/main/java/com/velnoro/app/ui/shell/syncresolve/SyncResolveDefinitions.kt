package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.app.ui.screens.tracks.TracksDependencies
import com.velnoro.app.ui.shell.dialogs.CombineDetachListsController
import com.velnoro.app.ui.shell.library.LibraryStateHolder
import com.velnoro.p3.domain.core.SourceDeviceChecker
import com.velnoro.p3.domain.core.SourceDeviceSupport
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.review.ReviewRepository
import com.velnoro.p3.domain.sync.review.ReviewStore
import com.velnoro.p3.app.signals.SyncSignals
import com.velnoro.p3.ui.screens.mergedialog.SyncMergeViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Sync & resolve's definitions, for uiModule: the ignored differences that a sync's review keeps,
 * the change review that the context bar's Review changes opens (ChangeReviewOpener),
 * the sync merge dialog's view model (a new one for each review, as AppFactories builds it), and the
 * sidebar's combine and detach of lists, which shows the list it leaves in the Library; and
 * SyncResolver, started with the program: it merges the exact duplicates once the library is open
 * (after its grace delay) and again after each sync, as AppFactories builds it.
 */
val syncResolveDefinitions = module {
    single { val koin = getKoin(); ReviewRepository(get(), { koin.getOrNull<BackgroundSyncService>() }, { koin.getOrNull<TagRepository>() }) } bind ReviewStore::class
    single {
        ChangeReviewOpener(
            reviewRepository = get(),
            pushFlushedSignal = get<BackgroundSyncService>().pushFlushedSignal,
            failureBus = get<BackgroundSyncService>().failureBus,
            scope = get(named("AppScope")),
            isSourceSupported = { SourceDeviceChecker.checkDevice(it) == SourceDeviceSupport.Supported },
            featureFlags = getOrNull(),
        )
    }
    factory { SyncMergeViewModel(get(), get(), get(), get()) }
    // Resolve duplicates plays a pair's tracks through the player.
    factory { TracksDependencies(get(), get(), get(named("AppScope"))) }
    single { CombineDetachListsController(get(), get(), get(), get(named("AppScope")), get<LibraryStateHolder>()::selectScope, get(), get()) }
    single(createdAtStart = true) {
        val sync = get<BackgroundSyncService>()
        SyncResolver(
            merger = get(),
            readModeFlow = get<SyncSignals>().syncFinished(),
            // A sync that runs or waits in the queue.
            restoringFlow = combine(sync.isRunningFlow(), sync.syncEnqueued()) { running, queued -> running || queued }.distinctUntilChanged(),
            scope = get(named("AppScope")),
            dispatcher = Dispatchers.Default,
            resolver = getOrNull(),
        ).also { it.startObserving() }
    }
}

package com.velnoro.p3.platform.search

import com.velnoro.p3.domain.capture.CaptureCoordinator
import com.velnoro.p3.domain.capture.CaptureQueue
import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController
import com.velnoro.p3.domain.combine.CombineEventCollector
import com.velnoro.p3.domain.combine.CombineRepository
import com.velnoro.p3.domain.core.SettingKeys
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.capture.CaptureRecorder
import com.velnoro.p3.domain.capture.CaptureSearchService
import com.velnoro.p3.platform.search.permalink.PermalinkResolver
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.ui.components.matching.TrackMatchHandler
import com.velnoro.p3.ui.screens.mergedialog.SyncStateHolder
import com.velnoro.p3.ui.screens.preview.PreviewViewModel
import com.velnoro.p3.ui.screens.universalsearch.UniversalSearchViewModel
import com.velnoro.player.ui.components.SearchController
import com.velnoro.tangle.platform.PlatformSearchService
import com.velnoro.tangle.platform.SearchPlatform
import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The search: the music services' track searches, Search everywhere's search over them and the
 * library, saving what it finds, the captures, the match actions of a track, and combined lists.
 */
val searchDefinitions = module {
    single { PlatformSearchService(get(), get(), get(), get()) } bind SearchPlatform::class
    single { LibraryLookup(get(), get()) }
    single { SearchService(get(), get()) }
    single { SearchCoordinator(get(), get(), get()) }
    single { TrackMatcher(get(), get(), get()) }
    single { PlatformSearch(get(), get()) }
    single { PermalinkResolver(get()) }
    single { CaptureRecorder(get(), get()) }
    single { CaptureQueue() }
    single { CaptureSearchService(get(), get(), get()) }
    // The captures shared with the signed-in account, read from its server; Main creates it at start.
    single { CaptureCoordinator(get(), get(), get(), get(named("AppScope"))) }
    // Combined lists' missing tracks, looked for in the program's long-lived scope.
    single { CombineRepository(get(), get(), get(), get(), get(named("AppScope"))) }
    single { CombineEventCollector(get()) }
    // Combined lists as AppFactories builds them: the view model over the combine repository, and the
    // suggestions of lists to combine, scanned again when the lists change while a collection syncs.
    single {
        CombineViewModel(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(named("AppScope")),
            get<CombineEventCollector>()::onCombined,
        )
    }
    single {
        CombineSuggestionsController(
            get(), get(), get(), get(), get(), get(), get(named("AppScope")), Dispatchers.Default,
            get<SourceObserver>().observe(SettingKeys.TickInterval.key()),
            get<BackgroundSyncService>().collectionSyncEntries()?.map { it.isNotEmpty() }?.distinctUntilChanged() ?: flowOf(false),
        )
    }
    // The sources' sync status rows over the background sync, as AppFactories builds it.
    single { SyncStateHolder(get<BackgroundSyncService>()) }
    // Each caller gets its own search state, as each shows one track's.
    factory { SearchController(get(), get()) }
    factory { TrackMatchHandler(get(), get(), get(), get(), get(), get()) }
    // Search everywhere's state, one for each screen that shows it.
    factory { UniversalSearchViewModel(get(), get(), get(), get(), get(), get(), get(), getOrNull(), getOrNull()) }
    factory { PreviewViewModel(get(), get(), get()) }
}

package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.repository.TrackRepository
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The tracks part's definitions, for the ui module to take in with includes(tracksDefinitions);
 * each is built as AppFactories builds it.
 */
val tracksDefinitions = module {
    // The paged reads of the tracks table.
    single { TrackRepository(get()) }

    // The library's tracks table.
    single {
        TrackListViewModel(
            libraryRepository = get(),
            trackRepository = get(),
            filterRepository = get(),
            filterState = get(),
            sourceRepository = get(),
            backgroundSync = getOrNull(),
            feedbackSink = getOrNull(),
            appScope = get(named("AppScope")),
            sourceObserver = get(),
        )
    }
}

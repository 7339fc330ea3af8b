package com.velnoro.app.ui.shell.library

import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The library part's definitions, for the ui module to take in with includes(libraryDefinitions);
 * each is built as AppFactories builds it.
 */
val libraryDefinitions = module {
    // How the library shows the cloud library's and the sources' syncs (the sidebar reads it).
    single {
        LibraryStateController(
            collectionSync = get(),
            progressSource = get(),
            service = getOrNull(),
            scope = get<CoroutineScope>(named("AppScope")),
        )
    }
    // The cards over the Library's table.
    single { LibraryTopCardsStateHolder(get(), get<CoroutineScope>(named("AppScope"))) }
    // Adding the library's tracks to its lists (the sidebar's drop, a list's Add with its feedback).
    single { LibraryTagViewModel(get(), get(), get<CoroutineScope>(named("AppScope"))) }
}

package com.velnoro.app.ui.screens.sources

import org.koin.dsl.module

/**
 * The sources part's definitions, for the ui module to take in with includes(sourcesDefinitions);
 * each is built as AppFactories builds it.
 */
val sourcesDefinitions = module {
    // The file sources (folders added on the Sources page or dropped onto the window).
    single {
        SourcesViewModel7(
            repository = get(),
            tagResolver = get(),
            syncService = get(),
            analytics = get(),
            liveSyncSource = getOrNull(),
            liveSyncController = getOrNull(),
        )
    }
}

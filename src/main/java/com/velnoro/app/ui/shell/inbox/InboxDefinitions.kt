package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.api.inbox.InboxApi
import com.velnoro.p3.data.inbox.InboxRepositoryImpl
import com.velnoro.p3.domain.inbox.InboxFormat
import com.velnoro.p3.platform.features.FeatureFlags
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The Chorus feed's definitions, for the ui module to take in with includes(inboxDefinitions): the
 * feed on the program's server, set against the library's tracks and sources, and its view model,
 * built as AppFactories builds it (the feed loads
 * while the inbox flag is on; fediverse follows with its fediverse flag; a music server found at an
 * address can be connected, as the sources' music-server form does).
 */
val inboxDefinitions = module {
    single { InboxApi() }
    single<InboxFormat> { InboxRepositoryImpl(get(), get(), get(named("AppScope")), get(), get()) }
    single {
        InboxViewModel(
            inboxRepository = get(),
            feedbackRepository = get(),
            scope = get(named("AppScope")),
            followFlag = get<FeatureFlags>().inboxFediverseEnabled,
            enabledFlag = MutableStateFlow(true),
            flow = get<FeatureFlags>().inboxEnabled,
        )
    }
}

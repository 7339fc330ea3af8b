package com.velnoro.app.ui.shell.onboarding

import com.velnoro.app.ui.shell.library.kind
import com.velnoro.app.ui.screens.sources.musicservers.MusicServersViewModel
import com.velnoro.p3.api.guest.GuestCollectionApi
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.guest.HostRepository
import com.velnoro.p3.domain.guest.SearchDialogController
import com.velnoro.p3.domain.onboarding.OnboardingController
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.ui.app.OnboardingStateHolder
import com.velnoro.app.ui.auth.AuthViewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The onboarding part's definitions, for the ui module to take in with
 * includes(onboardingDefinitions); each is built as AppFactories builds it.
 */
val onboardingDefinitions = module {
    single { OnboardingController(repository = get(), analytics = get(), trackDao = get()) }
    single { OnboardingStateHolder(controller = get()) }
    single<OnboardingSourceRepository> {
        OnboardingRepository(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            auth = { getOrNull<AuthViewModel>() },
        )
    }
    // The onboarding's pages, over every kind of source the first run offers; built once.
    single {
        OnboardingViewModel2(
            items = SourceId.entries.map { id ->
                val availability = availabilityFor(id)
                PreviewSource(id, id.type.displayName, id.type.displayName, id.type.kind(), availability.selectable, availability.message)
            },
            repository = get(),
            scope = get(named("AppScope")),
            analyticsEnabled = get<PreferencesRepository>().isAnalyticsEnabled(),
            // The music servers' step opens the sources' music server connect (its view model's).
            savedState = get<MusicServersViewModel>().let { OnboardingSourcesState.create(it.uiState, it::resetConnectForm) },
        )
    }
    // The guest collection welcome for a host link the program is opened with.
    single { HostRepository(get()) }
    single { SearchDialogController(get(), GuestCollectionApi(), get(named("AppScope"))) }
}

package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.onboarding.OnboardingController
import com.velnoro.p3.ui.app.OnboardingStateHolder
import org.koin.dsl.module

/**
 * The onboarding part's definitions, for the ui module to take in with
 * includes(onboardingDefinitions); each is built as AppFactories builds it.
 */
val onboardingDefinitions = module {
    single { OnboardingController(repository = get(), analytics = get(), trackDao = get()) }
    single { OnboardingStateHolder(controller = get()) }
}

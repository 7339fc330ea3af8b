package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.ui.app.OnboardingStateHolder
import com.velnoro.p3.ui.app.StartupState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin

/**
 * For tests of the shell past the first run: the settings say onboarding was finished, as a
 * returning user's do, and this waits until App opens on the Library.
 */
fun Koin.skipOnboarding() {
    get<PreferencesRepository>().setOnboardingCompleted(true)
    runBlocking { get<OnboardingStateHolder>().state.first { it == StartupState.Main } }
}

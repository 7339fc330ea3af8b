package com.velnoro.app.ui.shell.onboarding

import kotlinx.coroutines.flow.update

internal class ErrorFlagUpdater(private val viewModel: OnboardingViewModel) {
    suspend fun runSuspend(flag: Boolean) {
        // Sticky OR: a false flag never clears showLogin once it is true.
        viewModel._uiState.update { it.copy(showLogin = flag || it.showLogin) }
    }
}

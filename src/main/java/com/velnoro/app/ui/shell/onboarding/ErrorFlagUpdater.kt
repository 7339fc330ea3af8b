/*
 * Raises showLogin when given true; false never clears a showLogin that is already set.
 */
package com.velnoro.app.ui.shell.onboarding

import kotlinx.coroutines.flow.update

internal class ErrorFlagUpdater(private val viewModel: OnboardingViewModel2) {
    suspend fun runSuspend(flag: Boolean) {
        viewModel.uiState.update { it.copy(showLogin = flag || it.showLogin) }
    }
}

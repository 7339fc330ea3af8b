/*
 * Runs the onboarding step after sign-in. Repository checks decide whether to show a
 * combine-libraries dialog, store a completion callback, or record the session and then reload
 * pages or show a message. Every check falls back to false on failure.
 */
package com.velnoro.app.ui.shell.onboarding

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class ImportRunner(
    private val shouldRun: Boolean,
    private val viewModel: OnboardingViewModel2,
    private val account: AccountState.SignedIn,
    private val onComplete: () -> Unit,
    private val notify: Boolean,
    private val message: String,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val sourceCount = if (shouldRun) {
            // True only for a positive count, and read only in the setup-completed branch.
            safely(default = false) { viewModel.repository.getSourceCount() > 0 }
        } else {
            false
        }
        val setupFlag = if (shouldRun) {
            safely(default = false) { viewModel.repository.hasCompletedSetup() }
        } else {
            // When shouldRun is false, storage permission takes the place of setup completion in
            // deciding the early return.
            safely(default = false) { viewModel.repository.hasStoragePermission() }
        }
        if (setupFlag && shouldRun) {
            if (sourceCount) {
                viewModel.uiState.update { it.copy(showCombineLibrariesDialog = true) }
            }
            viewModel.signedInAccount = account
            return
        }
        // Reached only when shouldRun is false and permission is granted; the callback is stored
        // here, not called.
        if (setupFlag) {
            viewModel.onComplete = onComplete
            return
        }
        val needsMigrationFlag = if (shouldRun) {
            safely(default = false) { viewModel.repository.needsMigration() }
        } else {
            false
        }
        viewModel.uiState.update { it.copy(accountSession = account) }
        // With notify true, pages are not reloaded even if migration is needed; without shouldRun,
        // migration is never needed.
        if (!notify && needsMigrationFlag) {
            viewModel.loadPages(viewModel.visibleSources, force = true)
        }
        if (notify) {
            viewModel.onMessage(message)
        }
    }

    // Rethrows cancellation; any other failure yields [default].
    private inline fun <T> safely(default: T, block: () -> T): T {
        return try {
            block()
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            default
        }
    }
}

/*
 * Carries the same inputs as the load job and runs the same runBackup call on the tab as implicit
 * receiver. The repository, service and feedback sink are handed on as they are, and the busy flag
 * and counter are the caller's own mutable Compose states.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.platform.rekordbox.RekordboxBackupService
import kotlinx.coroutines.CoroutineScope

private class RefreshPreferencesJob(
    private val repository: PreferencesRepository,
    private val tab: RekordboxSourceTab,
    private val busy: MutableState<Boolean>,
    private val service: RekordboxBackupService,
    private val feedback: FeedbackSink,
    private val counter: MutableIntState,
    private val launchScope: CoroutineScope,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // runBackup receives the stored launchScope rather than the scope handed to runSuspend.
        with(tab) { runBackup(
                repository = repository,
                busy = busy,
                service = service,
                feedback = feedback,
                counter = counter,
                scope = launchScope,
            ) }
    }
}

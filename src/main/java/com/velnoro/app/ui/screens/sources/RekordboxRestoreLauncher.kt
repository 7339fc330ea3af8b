/*
 * Adapts runBackup to the suspend (CoroutineScope) -> Unit shape that a coroutine launch takes,
 * forwarding the state captured at construction.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.platform.rekordbox.RekordboxBackupService
import kotlinx.coroutines.CoroutineScope

// Runs the backup flow from a launched coroutine.
private class RekordboxRestoreLauncher(
    private val repository: PreferencesRepository,
    private val source: RekordboxSourceTab,
    private val busy: MutableState<Boolean>,
    private val service: RekordboxBackupService,
    private val feedback: FeedbackSink,
    private val counter: MutableIntState,
    private val scope: CoroutineScope,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The launch scope passed in is ignored, and runBackup gets the scope captured in the
     * constructor.
     */
    override suspend fun invoke(launchScope: CoroutineScope) {
        // The source tab, busy flag, service, feedback sink and counter are forwarded as they are.
        runBackup(repository, source, busy, service, feedback, counter, scope)
    }
}

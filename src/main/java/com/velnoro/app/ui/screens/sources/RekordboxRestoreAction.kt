/*
 * A suspend function object that takes a Rekordbox backup, reads the target path from preferences
 * and calls the backup service with the busy flag raised. Once the call ends it lowers the flag,
 * then lowers the restored flag, bumps the counter and sends feedback.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.platform.rekordbox.RekordboxBackup
import com.velnoro.p3.platform.rekordbox.RekordboxBackupService
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

// Restores the backup from the configured path and reports success; a failed
// or rejected restore is reported through showRestoreFailedFor.
private class RekordboxRestoreAction(
    private val repository: PreferencesRepository,
    private val source: RekordboxSourceTab,
    private val busy: MutableState<Boolean>,
    private val service: RekordboxBackupService,
    private val feedback: FeedbackSink,
    private val restored: MutableState<Boolean>,
    private val counter: MutableIntState,
    private val scope: CoroutineScope,
    private val ref: Ref.ObjectRef<(suspend (RekordboxBackup) -> Unit)?>,
) : suspend (RekordboxBackup) -> Unit {
    override suspend fun invoke(backup: RekordboxBackup) {
        val path = repository.rekordboxBackupPath()
        // A blank path ends the call before any flag is set or any feedback is sent.
        if (path.isBlank()) return
        // The busy flag is set before the service call and cleared right after runCatching
        // returns, so it is lowered whether restore returns or throws.
        setCreateFlag(busy, true)
        val result = runCatching { service.restore(backup, path) }
        setCreateFlag(busy, false)
        // The service returns false when it does not apply the backup, and that case goes to the
        // failure branch.
        result.onSuccess { applied ->
            if (applied) {
                setRestoreFlag(restored, false)
                // The counter is read, then written plus one, so a value of 3 becomes 4.
                setCounter(counter, getCounter(counter) + 1)
                // The message goes out on a fixed channel, is debounced and cannot be dismissed.
                feedback.send(
                    FeedbackMessage(
                        message = "Rekordbox backup restored",
                        channel = "rekordbox-backup-restored",
                        dismissible = false,
                        debounced = true,
                        intent = FeedbackIntent.Success,
                        icon = FeedbackIcon.Success,
                    ),
                )
            } else {
                // The scope, the shared action slot and the backup are passed along;
                // RekordboxRestoreRunner reads that same slot type to run an action on a backup.
                showRestoreFailedFor(feedback, scope, ref, backup)
            }
        }.onFailure { showRestoreFailedFor(feedback, scope, ref, backup) }
    }
}

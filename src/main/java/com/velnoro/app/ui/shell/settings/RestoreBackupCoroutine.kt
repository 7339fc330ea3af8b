/*
 * Suspending task that asks the storage controller to restore from a file and reports the outcome.
 * On success it resets the shared message state and sets the visibility state to true. On failure
 * it sends a FeedbackMessage to the FeedbackSink, with the failure's own message as the detail.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.MutableState
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.platform.restore.RestoreResult
import com.velnoro.dedupe.ui.screens.settings.StorageSettingsController
import kotlinx.coroutines.CoroutineScope

internal class RestoreBackupCoroutine(
    private val storageController: StorageSettingsController,
    private val feedback: FeedbackSink,
    private val messageState: MutableState<String>,
    private val visibleState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = storageController.restoreFromFile()
        // A null result leads to no state change and no feedback.
        if (result != null) {
            when (result) {
                RestoreResult.RestoreSuccess -> {
                    // The message is reset before visibility is switched on, so earlier text does
                    // not carry over.
                    messageState.value = ""
                    visibleState.value = true
                }
                is RestoreResult.Failed -> feedback.submit(
                    FeedbackMessage(
                        type = "restore-backup-error",
                        title = "Error restoring from backup",
                        detail = result.message,
                        area = "restore",
                        event = "restore_from_backup_failed",
                    )
                )
            }
        }
    }
}

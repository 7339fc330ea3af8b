/*
 * Runs one backup through BackupService and reports the outcome to the FeedbackSink. The creating
 * flag is cleared first. Success then calls onComplete and posts a dismissible message that offers
 * to open the backup. Failure posts an error message that offers an issue report.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.runtime.MutableState
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.platform.storage.BackupService
import kotlinx.coroutines.CoroutineScope

class BackupCreator(
    private val backupService: BackupService,
    private val creatingBackup: MutableState<Boolean>,
    private val onComplete: () -> Unit,
    private val feedbackSink: FeedbackSink,
) {
    suspend fun createBackup(scope: CoroutineScope) {
        val result = runCatching { backupService.createBackup(openAfterWrite = true) }
        // runCatching has already turned any exception into the result, so this line runs on both
        // paths and the flag never stays set after a failed backup.
        SettingsDatabasePage.updateCreatingBackup(creatingBackup, false)
        result.onSuccess { info ->
            onComplete()
            feedbackSink.post(
                FeedbackMessage(
                    tag = "tangle-backup-created",
                    title = "Backup complete",
                    body = "Backup File: ${info.file}",
                    isError = false,
                    dismissible = true,
                    action = FeedbackIntent.OPEN_BACKUP,
                ),
            )
        }
        result.onFailure { error ->
            feedbackSink.post(
                FeedbackMessage(
                    tag = "tangle-backup-create-failed",
                    title = "Backup failed",
                    body = error.message ?: "unknown error",
                    isError = true,
                    action = FeedbackIntent.REPORT_ISSUE,
                ),
            )
        }
    }
}

/*
 * Shows a compact confirmation dialog before a Rekordbox backup restore. The header states that
 * the current library will be replaced. The body names the chosen backup and warns the user to
 * close Rekordbox first. The footer's primary button calls onRestore, while Cancel and dialog
 * dismissal both call onDismiss. While isLoading is true, the primary button is disabled and shows
 * its loading state, so the restore cannot be confirmed a second time.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * The dialog keeps no state of its own. The caller owns isLoading and must set it for the whole
 * restore, and the caller's callbacks decide when the dialog is removed.
 */
@Composable
fun SettingsRekordboxRestoreBackupDialog(
    backupName: String,
    onRestore: () -> Unit,
    onDismiss: () -> Unit,
    isLoading: Boolean,
) {
    // The dialog's own dismissal and the footer's Cancel button share one onDismiss, so every way
    // out of the dialog is handled the same way.
    TangleDialog(
        header = TangleDialogHeader(
            title = "Restore Rekordbox backup?",
            subtitle = "This replaces your current Rekordbox library with the selected backup.",
        ),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Restore backup",
            onPrimary = onRestore,
            primaryEnabled = !isLoading,
            primaryLoading = isLoading,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
        ),
        body = {
            Column(
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.sectionGap),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The tighter stackGap keeps the label and the backup row together as one block,
                // and the outer sectionGap sets that block apart from the caption below.
                Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.stackGap)) {
                    TangleText(
                        text = "Rekordbox backup",
                        style = TangleDesignSystem.typography.label,
                        color = DesignColors.DarkTheme.DarkSecondary.tone4,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
                    ) {
                        // The icon has no content description because the backup name beside it
                        // already carries the meaning.
                        TangleIcon(
                            imageVector = AppIcons.floppyDisk,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = DesignColors.LightTheme.LightPrimary.tone1,
                        )
                        // backupName is shown exactly as passed in, with no formatting or
                        // truncation here.
                        TangleText(
                            text = backupName,
                            style = TangleDesignSystem.typography.body,
                            color = DesignColors.DarkTheme.DarkPrimary.tone1,
                        )
                    }
                }

                TangleText(
                    text = "Close Rekordbox before continuing. Open it again when the restore is complete.",
                    style = TangleDesignSystem.typography.caption,
                    color = DesignColors.DarkTheme.DarkPrimary.tone6,
                )
            }
        },
    )
}

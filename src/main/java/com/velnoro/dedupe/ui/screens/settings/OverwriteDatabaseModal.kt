/*
 * Shows a compact confirmation dialog before an existing database at the chosen location is
 * overwritten. Its body is empty, so only the header and footer carry content.
 */
package com.velnoro.dedupe.ui.screens.settings

import androidx.compose.runtime.Composable
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth

@Composable
internal fun OverwriteDatabaseModal(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Cancel and the dialog's own dismiss both call onDismiss, so every way out other than Confirm
    // reaches the caller as a refusal. Confirm is styled as destructive.
    TangleDialog(
        header = TangleDialogHeader(
            title = "Overwrite existing database?",
            subtitle = "This location already has a database. If you continue, you will overwrite it.",
        ),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.None,
        footer = TangleDialogFooter(
            primaryLabel = "Confirm",
            onPrimary = onConfirm,
            primaryDestructive = true,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
        ),
    )
}

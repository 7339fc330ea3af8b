/*
 * Shows a compact confirmation dialog for deleting the app's data, with one checkbox that decides
 * whether backups are removed too. The public composable forwards to a private one that owns the
 * checkbox state. That state is reported only when the primary button is pressed. Cancel and the
 * dialog's own dismissal both call onDismiss without it.
 */
package com.velnoro.dedupe.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleInputGroup
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType

@Composable
fun DeleteAllDataModal(
    onConfirm: (deleteBackups: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    DeleteAllDataModalContent(onConfirm, onDismiss)
}

@Composable
private fun DeleteAllDataModalContent(
    onConfirm: (deleteBackups: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // The box starts unchecked whenever the dialog enters composition, so backups are kept unless
    // the user ticks it, and remember keeps the choice across recompositions.
    var alsoDeleteBackups by remember { mutableStateOf(false) }

    TangleDialog(
        header = TangleDialogHeader(
            title = "Delete Tangle data?",
            subtitle = "This will remove your library, settings and other sources from Tangle. Libraries in your sources won’t be affected. This can’t be undone.",
        ),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Delete data",
            onPrimary = { onConfirm(alsoDeleteBackups) },
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
        ),
        body = {
            TangleInputGroup {
                // The checkbox writes into alsoDeleteBackups, which onPrimary reads at click time,
                // so ticking it and confirming passes true.
                TangleInputOption(
                    type = TangleInputOptionType.Checkbox,
                    label = "Also delete Tangle backups",
                    checked = alsoDeleteBackups,
                    onChange = { alsoDeleteBackups = it },
                )
            }
        }
    )
}

/*
 * Shows a compact dialog telling the user that a restart is needed. deletesData picks the subtitle
 * wording, and the new database path appears in an inset body.
 */
package com.velnoro.dedupe.ui.screens.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * deletesData only swaps the subtitle. The buttons and callbacks stay the same in both cases.
 */
@Composable
internal fun RestartRequiredModal(
    path: String,
    deletesData: Boolean,
    onRestart: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Later and the dialog's own dismiss both route to onDismiss, so the caller cannot tell
    // postponing from closing. Only Restart now calls onRestart.
    TangleDialog(
        header = TangleDialogHeader(
            title = "Restart required",
            subtitle = if (deletesData) {
                "Tangle deletes your data when it restarts."
            } else {
                "To use the new database path, Tangle needs to restart."
            },
        ),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Restart now",
            onPrimary = onRestart,
            dismissLabel = "Later",
            onDismiss = onDismiss,
        ),
    ) {
        // A blank path, including one made only of whitespace, leaves the inset body empty while
        // the header and footer still appear.
        if (path.isNotBlank()) {
            TangleText(
                text = "New database path: $path",
                style = TangleTheme.typography.caption(),
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

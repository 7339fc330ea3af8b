/*
 * Shows a compact placeholder dialog with the given title, a fixed work-in-progress message and
 * one Close button.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth

/**
 * Placeholder dialog titled [title] with a single Close button.
 */
@Composable
fun SidebarWipDialog(
    title: String,
    onClose: () -> Unit,
) {
    // Dismissing the dialog and pressing Close both call onClose, so the caller handles both paths
    // in one callback. The test tag lets UI tests find the Close button.
    TangleDialog(
        header = TangleDialogHeader(title = title),
        onDismiss = onClose,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Close",
            onPrimary = onClose,
            primaryModifier = Modifier.testTag("ui-shell:sidebar-wip-dialog:close"),
        ),
    ) {
        // The body text is fixed and does not depend on title.
        Text(
            text = "Work in progress. This dialog is a placeholder until this workflow is implemented.",
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

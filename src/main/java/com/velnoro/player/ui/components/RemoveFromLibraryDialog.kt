/*
 * Shows a compact confirmation dialog whose only body text is built from the given name, and it
 * keeps no visibility state of its own, so whether it is on screen depends entirely on the caller
 * composing it.
 */
package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import com.velnoro.p3.ui.texts.TrackDeleteTexts
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * The "Remove from library?" confirmation dialog. Cancelling or dismissing calls
 * [onDismiss]; the destructive "Remove" action calls [onConfirm].
 */
@Composable
fun RemoveFromLibraryDialog(
    name: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The same onDismiss is passed both as the dialog's dismiss request and as the footer's Cancel
    // handler, so either route ends in one callback; only the primary button reaches onConfirm.
    TangleDialog(
        header = TangleDialogHeader(title = "Remove from library?"),
        onDismissRequest = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Remove", onPrimary = onConfirm, primaryDestructive = true,
            dismissLabel = "Cancel", onDismiss = onDismiss,
        ),
    ) {
        // The name appears only here, through TrackDeleteTexts, while the header title stays
        // fixed.
        TangleText(
            text = TrackDeleteTexts.deleteTrackMessage(name),
            style = TangleDesignSystem.typography.dialogBody(),
            color = DesignColors.Text.Body.primary,
        )
    }
}

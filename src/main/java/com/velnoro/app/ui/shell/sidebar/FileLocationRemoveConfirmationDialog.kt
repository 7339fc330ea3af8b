/*
 * Builds the confirmation shown before a file location is removed from the sidebar.
 * describeLocationKind turns a raw medium label into a kind label, and the caller passes that
 * label to the dialog. The title, subtitle and destructive button text all come from the name and
 * that kind label. Cancel and dismissing the dialog both call onCancel.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth

/**
 * This is a static local, so providing a new instance recomposes the whole subtree under the
 * provider; it should hold one long-lived state object.
 */
val LocalRemoveDialogState: ProvidableCompositionLocal<RemoveConfirmationState> =
    staticCompositionLocalOf { RemoveConfirmationState() }

fun removeConfirmationTitle(name: String): String =
    "Remove “$name”?"

fun removeConfirmationMessage(kindLabel: String): String =
    "This will remove the $kindLabel and its imported tracks from Tangle. It won't delete any files from your computer."

fun removeButtonLabel(kindLabel: String): String =
    "Remove $kindLabel"

/**
 * The label is trimmed, lowercased and stripped of a leading "remove " before matching, so "
 * Remove USB" becomes "usb" and yields "USB"; any label that matches no case becomes "folder".
 */
fun describeLocationKind(mediumLabel: String): String =
    when (mediumLabel.trim().lowercase().removePrefix("remove ")) {
        "usb" -> "USB"
        "hard drive", "external hard drive", "externalharddrive" -> "hard drive"
        "cd", "vinyl" -> "CD"
        else -> "folder"
    }

@Composable
fun FileLocationRemoveConfirmationDialog(
    name: String,
    kindLabel: String,
    onCancel: () -> Unit,
    onRemove: () -> Unit,
) {
    TangleDialog(
        header = TangleDialogHeader(
            title = removeConfirmationTitle(name),
            subtitle = removeConfirmationMessage(kindLabel),
        ),
        onDismissRequest = onCancel,
        modifier = Modifier.testTag("ui-shell:file-location-remove-dialog"),
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.None,
        footer = TangleDialogFooter(
            dismissLabel = "Cancel",
            onDismiss = onCancel,
            primaryLabel = removeButtonLabel(kindLabel),
            onPrimary = onRemove,
            primaryDestructive = true,
            primaryModifier = Modifier.testTag("ui-shell:file-location-remove-dialog:remove"),
            dismissModifier = Modifier.testTag("ui-shell:file-location-remove-dialog:cancel"),
        ),
    )
}

package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleInputText

/**
 * Rename dialog. Opens seeded with the current name; the Save action
 * stays disabled until the trimmed name is non-empty and differs from
 * what it replaces.
 *
 * When [syncPlatformName] is provided the field's supporting line notes
 * that the rename will propagate to the remote platform; `null` means a
 * local-only rename and no supporting line.
 */
@Composable
internal fun CompactRenameSheet(
    entityName: String,
    currentName: String,
    syncPlatformName: String?,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
) {
    // Keyed on currentName, so a new current name reseeds the field and drops any unsaved edit;
    // recompositions with the same name keep what was typed.
    var text by remember(currentName) { mutableStateOf(currentName) }
    // One requester is shared by the dialog and the field so the dialog can move focus into the
    // input.
    val focusRequester = remember { FocusRequester() }
    // Both submit paths pass the trimmed value, so "  Mix  " is saved as "Mix"; a whitespace-only
    // entry trims to empty and never reaches onRename.
    val trimmed = text.trim()

    TangleDialog(
        onDismiss = onDismiss,
        header = TangleDialogHeader(title = "Rename $entityName"),
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Save",
            onPrimary = { if (trimmed.isNotEmpty()) onRename(trimmed) },
            primaryEnabled = trimmed.isNotEmpty() && trimmed != currentName,
            primaryModifier = Modifier.testTag("compact-rename-save"),
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
        ),
        modifier = Modifier.testTag("compact-rename-sheet"),
        focusRequester = focusRequester,
    ) {
        // Done submits whenever the trimmed text is non-empty, even if it equals currentName, so
        // keyboard Done can rename to the same name while Save stays disabled.
        TangleInputText(
            value = text,
            onValueChange = { text = it },
            onClear = { text = "" },
            placeholder = "Name",
            label = "Name",
            modifier = Modifier.testTag("compact-rename-field"),
            focusRequester = focusRequester,
            accessibleLabel = "Name",
            isError = false,
            supportingText = syncPlatformName?.let {
                "Renames it on $it too."
            },
            onImeAction = { if (trimmed.isNotEmpty()) onRename(trimmed) },
        )
    }
}

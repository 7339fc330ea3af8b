/*
 * Shows a dialog for editing a file-based source's location, source type and name, with helpers
 * that convert between SourceType, dropdown indexes and type labels. The dialog copies its
 * parameters into local state once. The folder picker then fills in the path, and also the name if
 * the name is blank. On save, onSubmit receives the trimmed text and the chosen option's label.
 * The index order in sourceOptions must stay in step with toSourceTypeIndex, and its labels with
 * the strings sourceTypeForLabel matches.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.data.file.pickFolder
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.platform.files.fileNameOf
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleTextField
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.app.ui.shell.settings.renderFieldLabel
import com.velnoro.app.ui.shell.settings.renderSourcePathField
import com.velnoro.app.ui.shell.settings.renderSourceTypeDropdown
import com.velnoro.app.ui.shell.settings.SettingsSourceTypeOption
import kotlinx.coroutines.launch

/**
 * Position matters here: toSourceTypeIndex returns indexes into this list, and the dialog's
 * selectedTab indexes it. Each label is also the sourceType string that onSubmit sends.
 */
private val sourceOptions =
    listOf(
        SettingsSourceTypeOption("CD", AppIcons.disc()),
        SettingsSourceTypeOption("External hard drive", AppIcons.hardDrive()),
        SettingsSourceTypeOption("Local folder", AppIcons.folder()),
        SettingsSourceTypeOption("USB", AppIcons.usb()),
    )

/**
 * Any SourceType not listed falls back to 2, the "Local folder" entry, which is the same as the
 * dialog's default sourceTypeIndex.
 */
fun SourceType.toSourceTypeIndex(): Int =
    when (this) {
        SourceType.CD -> 0
        SourceType.EXTERNAL_HARDDRIVE -> 1
        SourceType.LOCAL_FOLDER -> 2
        SourceType.USB -> 3
        else -> 2
    }

/**
 * Turns a submitted label back into a FileSourceType. Matching is exact and case-sensitive, so
 * "Usb" is unrecognized and becomes LocalFolder.
 */
fun sourceTypeForLabel(label: String): FileSourceType =
    when (label) {
        "CD" -> FileSourceType.CD
        "USB" -> FileSourceType.USB
        "External hard drive", "External Harddrive" -> FileSourceType.ExternalHarddrive
        "Local folder", "Local Folder" -> FileSourceType.LocalFolder
        else -> FileSourceType.LocalFolder
    }

@Suppress("LongParameterList", "LongMethod")
@Composable
fun EditFileSourceModal(
    tags: List<Tag>,
    onSubmit: (name: String, location: String, sourceType: String, tags: List<Tag>) -> Unit,
    onDismiss: () -> Unit,
    name: String = "",
    location: String = "",
    sourceTypeIndex: Int = 2,
    selectedTags: List<Tag> = emptyList(),
) {
    val options = remember { sourceOptions }
    // These remember calls have no keys, so later changes to sourceTypeIndex, name or location are
    // ignored while the dialog stays composed. An out-of-range index is clamped, so 7 becomes 3
    // (USB) and -1 becomes 0 (CD).
    var selectedTab by remember { mutableStateOf(sourceTypeIndex.coerceIn(0, options.lastIndex)) }
    var folderName by remember { mutableStateOf(name) }
    var folderPath by remember { mutableStateOf(location) }
    // Blocks a second picker launch while one is pending.
    var isPickerBusy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Requires non-whitespace in both fields and drives both the footer's enabled state and the
    // check inside handleSave.
    val canSave = folderName.isNotBlank() && folderPath.isNotBlank()
    val spacing = TangleDesignSystem.spacing

    // The lambda reads folderName, folderPath and selectedTab through their state objects when it
    // runs, so it submits current values even though those states are not remember keys.
    val handleSave: () -> Unit =
        remember(canSave, onSubmit, options, selectedTags) {
            {
                if (canSave) {
                    onSubmit(
                        folderName.trim(),
                        folderPath.trim(),
                        options[selectedTab].label,
                        selectedTags,
                    )
                }
            }
        }

    TangleDialog(
        header = TangleDialogHeader(title = "Edit folder"),
        onDismissRequest = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer =
            TangleDialogFooter(
                primaryLabel = "Save",
                onPrimary = handleSave,
                primaryEnabled = canSave,
                dismissLabel = "Cancel",
                onDismiss = onDismiss,
                primaryModifier = Modifier.testTag("file-source:save"),
            ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing.space24),
        ) {
            // Folder — the field IS the picker.
            renderSourcePathField(
                text = folderPath.ifBlank { "Select folder" },
                onClick = {
                    if (!isPickerBusy) {
                        isPickerBusy = true
                        scope.launch {
                            try {
                                // A thrown error and a null result both become an empty string,
                                // which the blank check below ignores, so the previous path stays.
                                val picked = runCatching { pickFolder() }.getOrNull().orEmpty()
                                if (picked.isNotBlank()) {
                                    folderPath = picked
                                    // Default the name from the path only when the
                                    // user hasn't typed one.
                                    if (folderName.isBlank()) {
                                        // If fileNameOf gives a blank leaf, the full picked path
                                        // becomes the name.
                                        val leaf = fileNameOf(picked)
                                        folderName = leaf.ifBlank { picked }
                                    }
                                }
                            } finally {
                                // Runs even if the coroutine is cancelled, so the field never
                                // stays locked as busy.
                                isPickerBusy = false
                            }
                        }
                    }
                },
                modifier = Modifier.testTag("file-source:pick-path"),
                isSelected = folderPath.isNotBlank(),
                label = "Location",
            )

            // Choosing an entry only stores its index; the label is looked up from options when
            // saving.
            renderSourceTypeDropdown(
                label = "Source type",
                options = options,
                selectedIndex = selectedTab,
                onSelect = { selectedTab = it },
                menuWidth = 200.dp,
            )

            // Name — an editable default the user can override.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(spacing.space8),
            ) {
                renderFieldLabel(text = "Name")
                TangleTextField(
                    value = folderName,
                    onValueChange = { folderName = it },
                    onClear = { folderName = "" },
                    placeholder = "Folder name",
                    accessibleLabel = "Name",
                )
            }
        }
    }
}

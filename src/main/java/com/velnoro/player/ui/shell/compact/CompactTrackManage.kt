/*
 * Draws the "MANAGE" group of track actions for the compact player and two confirm dialogs, one
 * for Bandcamp download devices and one for hide options. Each row is shown only when the ui model
 * or a caller flag allows it. A row either sends a CompactAction straight to onAction or sets a
 * remembered flag that opens one of the dialogs. A dialog keeps its own selected key, starting at
 * the first entry, and on confirm closes itself before sending the matching action.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleListGroup
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.p3.ui.designsystem.components.TangleRadioCard
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownload

@Composable
internal fun CompactTrackManageSection(
    uiModel: CompactTrackManageUiModel,
    onAction: (CompactAction) -> Unit,
    showCopyArtistTrack: Boolean = false,
    showSplit: Boolean = false,
) {
    // Returning here skips the whole section and both dialogs; for example, a default model with
    // both caller flags false draws nothing, while either flag alone still draws the section.
    if (uiModel.isDefault && !showCopyArtistTrack && !showSplit) return
    // Dialog open flags live only in this composition, so they reset to closed whenever the
    // section leaves composition, including after the early return above.
    var hideSheetOpen by remember { mutableStateOf(false) }
    var downloadSheetOpen by remember { mutableStateOf(false) }

    CompactPlayerSection(
        title = "MANAGE",
    ) {
        TangleListGroup(
            modifier = Modifier.testTag("compact-track-manage"),
            verticalArrangement = Arrangement.Top,
        ) {
            // Rows appear in the order of these checks, so reordering the blocks reorders the
            // visible list.
            if (showCopyArtistTrack) {
                ManageRow(
                    label = "Copy artist & track name",
                    icon = AppIcons.copy(),
                    testTag = "compact-track-manage-copy-artist-track",
                    onClick = { onAction(CompactAction.CopyArtistAndTrack) },
                )
            }
            if (showSplit) {
                ManageRow(
                    label = "Split tracks",
                    icon = AppIcons.circlesThree(),
                    testTag = "compact-track-manage-split",
                    onClick = { onAction(CompactAction.Split) },
                )
            }
            if (uiModel.showInCaptured) {
                ManageRow(
                    label = "Show in Captured",
                    icon = AppIcons.funnelSimple(),
                    testTag = "compact-track-manage-show-in-captured",
                    onClick = { onAction(CompactAction.ShowInCaptured) },
                )
            }
            if (uiModel.canCopyLink) {
                ManageRow(
                    label = "Copy link",
                    icon = AppIcons.link(),
                    testTag = "compact-track-manage-copy-link",
                    onClick = { onAction(CompactAction.CopyTrackLink) },
                )
            }
            // Unlike most rows, this one does not dispatch; it only opens the hide dialog, and the
            // subtitle appears only when there is more than one option to pick from.
            if (uiModel.hideOptions.isNotEmpty()) {
                ManageRow(
                    label = "Hide…",
                    icon = AppIcons.eyeSlash(),
                    testTag = "compact-track-manage-hide",
                    onClick = { hideSheetOpen = true },
                    supportingText = if (uiModel.hideOptions.size > 1) "From this list, or everywhere" else null,
                )
            }
            if (uiModel.bandcampDownloadDevices.isNotEmpty()) {
                // The list is non-empty here, so singleOrNull is null exactly when there are two
                // or more devices.
                val singleDevice = uiModel.bandcampDownloadDevices.singleOrNull()
                // Subtitle example: one device with no statusLabel, isNamed true and name "Studio"
                // gives "On studio"; with isNamed false its deviceName is shown as is; two devices
                // give "On one of your devices".
                val downloadLabel = singleDevice?.let { device ->
                    device.statusLabel ?: "On ${if (device.isNamed) device.name.lowercase() else device.deviceName}"
                } ?: "On one of your devices"
                ManageRow(
                    label = "Download from Bandcamp",
                    icon = AppIcons.hardDrive(),
                    testTag = "compact-track-manage-bandcamp-download",
                    // A single device downloads directly; several open the device sheet.
                    onClick = {
                        if (singleDevice != null) {
                            onAction(CompactAction.BandcampDownload(singleDevice.key))
                        } else {
                            downloadSheetOpen = true
                        }
                    },
                    supportingText = downloadLabel,
                )
            }
            // Copying into a local lets the null check smart-cast and fixes the id the click
            // lambda sends.
            val showInLibraryId = uiModel.showInLibraryId
            if (showInLibraryId != null) {
                ManageRow(
                    label = "Show in library",
                    icon = AppIcons.eye(),
                    testTag = "compact-track-manage-show-in-library",
                    onClick = { onAction(CompactAction.LibraryVisibility(showInLibraryId)) },
                )
            }
            // Shares the LibraryVisibility action with the show row; which change happens depends
            // only on the id the model supplies.
            val removeFromLibraryId = uiModel.removeFromLibraryId
            if (removeFromLibraryId != null) {
                ManageRow(
                    label = "Remove from library",
                    icon = AppIcons.trash(),
                    testTag = "compact-track-manage-remove",
                    onClick = { onAction(CompactAction.LibraryVisibility(removeFromLibraryId)) },
                    destructive = true,
                )
            }
        }
    }

    // The flag alone is not enough: the list is checked again because the dialog reads its first
    // entry and the model can change while the flag is still set.
    if (downloadSheetOpen && uiModel.bandcampDownloadDevices.isNotEmpty()) {
        CompactBandcampDownloadSheet(
            devices = uiModel.bandcampDownloadDevices,
            onDismiss = { downloadSheetOpen = false },
            onSelect = { key ->
                downloadSheetOpen = false
                onAction(CompactAction.BandcampDownload(key))
            },
        )
    }

    // Same double check as the download dialog, since CompactHideSheet also reads its first
    // option.
    if (hideSheetOpen && uiModel.hideOptions.isNotEmpty()) {
        CompactHideSheet(
            options = uiModel.hideOptions,
            onDismiss = { hideSheetOpen = false },
            onSelect = { id ->
                hideSheetOpen = false
                onAction(CompactAction.LibraryVisibility(id))
            },
        )
    }
}

/**
 * Picks one Bandcamp device by radio card and reports its key through onSelect on confirm; cancel
 * and outside dismissal both call onDismiss. Requires a non-empty devices list.
 */
@Composable
fun CompactBandcampDownloadSheet(
    devices: List<BandcampDownload>,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Keyed on devices, so a new list resets the choice to its first device; confirming without
    // tapping a card downloads on that first device.
    var selectedKey by remember(devices) { mutableStateOf(devices.first().key) }
    TangleDialog(
        header = TangleDialogHeader("Download from Bandcamp"),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("compact-track-bandcamp-download-sheet"),
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Download",
            onPrimary = { onSelect(selectedKey) },
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
            primaryModifier = Modifier.testTag("compact-track-bandcamp-download-confirm"),
        ),
        body = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.stackGap),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each card carries a tag built from the device key, so keys should be distinct
                // for both selection and tags to tell devices apart.
                devices.forEach { device ->
                    TangleRadioCard(
                        label = device.name,
                        selected = device.key == selectedKey,
                        onClick = { selectedKey = device.key },
                        description = device.statusLabel,
                        tag = CompactTrackTags.bandcampDeviceTag(device.key),
                    )
                }
                TangleText(
                    text = "Tangle in your browser finds it in your Bandcamp collection and downloads it there.",
                    modifier = Modifier.padding(top = AppTheme.spacing.noteGap),
                    style = AppTheme.typography.footnote,
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                )
            }
        },
    )
}

/**
 * Lets the user pick one hide option and reports its id through onSelect on confirm; cancel and
 * dismissal call onDismiss. Requires a non-empty options list.
 */
@Composable
internal fun CompactHideSheet(
    options: List<CompactHideOption>,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Keyed on options, so a new list resets the choice to the first option id.
    var selectedKey by remember(options) { mutableStateOf(options.first().id) }
    TangleDialog(
        header = TangleDialogHeader("Hide track"),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("compact-track-hide-sheet"),
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Hide",
            onPrimary = { onSelect(selectedKey) },
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
            primaryModifier = Modifier.testTag("compact-track-hide-confirm"),
        ),
        body = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.stackGap),
                horizontalAlignment = Alignment.Start,
            ) {
                // With a single option no cards are drawn and only the note shows; confirming then
                // hides with that sole option's id, which selectedKey already holds from its
                // initial value.
                if (options.size > 1) {
                    options.forEach { option ->
                        TangleRadioCard(
                            label = option.title,
                            selected = option.id == selectedKey,
                            onClick = { selectedKey = option.id },
                            description = option.supportingText,
                            tag = CompactTrackTags.hideOptionTag(option.id),
                        )
                    }
                }
                TangleText(
                    text = "Hidden tracks go to Hidden tracks in Library. Nothing changes on the platform.",
                    modifier = Modifier.padding(top = AppTheme.spacing.noteGap),
                    style = AppTheme.typography.footnote,
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                )
            }
        },
    )
}

/**
 * Fixes the shared look of every manage row, an icon in front and nothing trailing, so callers
 * only vary text, icon, tag, click and the destructive style.
 */
@Composable
private fun ManageRow(
    label: String,
    icon: ImageVector,
    testTag: String,
    onClick: () -> Unit,
    supportingText: String? = null,
    destructive: Boolean = false,
) {
    TangleListItem(
        title = label,
        modifier = Modifier.testTag(testTag),
        subtitle = supportingText,
        leading = TangleListItemLeading.Icon,
        icon = icon,
        trailing = TangleListItemTrailing.None,
        onClick = onClick,
        destructive = destructive,
    )
}

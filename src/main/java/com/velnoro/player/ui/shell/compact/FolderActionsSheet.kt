/*
 * Shows a compact sheet of actions for one folder, headed by the folder's name on a single line.
 * It offers sync, an optional live-sync switch, open, edit and remove. Each enabled action row
 * runs its callback and then onDismiss, so the sheet closes after acting, while rows whose model
 * flag is off get a null onClick. Remove takes two steps: tapping it sets a local confirmingRemove
 * flag that swaps the action list for FolderActionsRemoveConfirmation, and only that view's
 * confirm button calls onRemove. The flag is keyed on model.folderId, so showing a different
 * folder always starts from the action list.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.p3.ui.designsystem.components.TangleSwitch
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.compactHitArea
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * The compact folder actions sheet.
 */
@Composable
public fun FolderActionsSheet(
    model: FolderActionsUiModel,
    onSync: () -> Unit,
    onOpen: (() -> Unit)?,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
    onLiveSyncToggle: ((Boolean) -> Unit)? = {},
) {
    // Keying remember on folderId recreates the flag as false whenever the model's folder changes,
    // so a confirmation left open for one folder cannot carry over and remove another. Plain
    // remember, not a saved state, so the flag also starts false whenever this composable enters
    // the composition again.
    var confirmingRemove by remember(model.folderId) { mutableStateOf(false) }
    val spacing = TangleDesignSystem.spacing
    CompactSheetScaffold(
        onClose = onDismiss,
        modifier = Modifier.testTag("ui-shell:compact-folder-actions-sheet"),
        header = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = spacing.space16),
                contentAlignment = Alignment.TopStart,
            ) {
                // Capped at one line with an ellipsis so a long folder name cannot make the header
                // taller.
                TangleText(
                    text = model.folderName,
                    style = TangleDesignSystem.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
    ) {
        // Only the scaffold's content swaps here; the header with the folder name stays visible
        // while the user confirms.
        if (confirmingRemove) {
            // Confirm clears the flag, then calls onRemove, then onDismiss, so the sheet returns
            // to its list state before the caller removes and closes; cancel only clears the flag
            // and calls nothing upstream.
            FolderActionsRemoveConfirmation(
                onConfirm = { confirmingRemove = false; onRemove(); onDismiss() },
                onCancel = { confirmingRemove = false },
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = spacing.space8),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Sync gets a click handler only when canSync is true and isSyncing is false; for
                // example canSync = true with isSyncing = true yields null, which prevents
                // starting a second sync from here.
                TangleListItem(
                    title = "Sync folder",
                    modifier = Modifier
                        .fillMaxWidth()
                        .compactHitArea()
                        .testTag("ui-shell:compact-folder-actions-sync"),
                    leading = TangleListItemLeading.Icon,
                    icon = AppIcons.arrowsClockwise,
                    trailing = TangleListItemTrailing.None,
                    onClick = if (model.canSync && !model.isSyncing) {
                        { onSync(); onDismiss() }
                    } else {
                        null
                    },
                )
                // The live-sync row appears only when model.liveSync is non-null, and its Boolean
                // drives the switch's checked state. onLiveSyncToggle is passed through unchanged
                // and may be null, while its default is a no-op lambda. Unlike the action rows,
                // toggling does not call onDismiss, so the sheet stays open. The row itself has no
                // click handler; only the switch reacts.
                model.liveSync?.let { liveState ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .compactHitArea()
                            .padding(horizontal = spacing.space16),
                        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TangleText(
                            text = "Live sync",
                            modifier = Modifier.weight(1f),
                            style = TangleDesignSystem.typography.labelLarge,
                        )
                        TangleSwitch(
                            checked = liveState,
                            onCheckedChange = onLiveSyncToggle,
                            testTag = "ui-shell:compact-folder-actions-live-sync",
                        )
                    }
                }
                // The open action is only offered when the folder can be opened and a handler exists.
                if (model.canOpenFolder && onOpen != null) {
                    // Inside this branch onOpen is smart-cast to non-null, since it is a read-only
                    // parameter checked just above, so the lambda can call it directly.
                    TangleListItem(
                        title = "Open folder",
                        modifier = Modifier
                            .fillMaxWidth()
                            .compactHitArea()
                            .testTag("ui-shell:compact-folder-actions-open"),
                        leading = TangleListItemLeading.Icon,
                        icon = AppIcons.folder,
                        trailing = TangleListItemTrailing.None,
                        onClick = { onOpen(); onDismiss() },
                    )
                }
                // Edit is clickable only when canEdit is true, and like sync it closes the sheet
                // right after calling onEdit.
                TangleListItem(
                    title = "Edit folder",
                    modifier = Modifier
                        .fillMaxWidth()
                        .compactHitArea()
                        .testTag("ui-shell:compact-folder-actions-edit"),
                    leading = TangleListItemLeading.Icon,
                    icon = AppIcons.notePencil,
                    trailing = TangleListItemTrailing.None,
                    onClick = if (model.canEdit) {
                        { onEdit(); onDismiss() }
                    } else {
                        null
                    },
                )
                // Tapping remove only sets confirmingRemove, which triggers the recomposition into
                // the confirmation view; onRemove is never called from this row. With canRemove
                // false the row gets no handler.
                TangleListItem(
                    title = "Remove folder",
                    modifier = Modifier
                        .fillMaxWidth()
                        .compactHitArea()
                        .testTag("ui-shell:compact-folder-actions-remove"),
                    leading = TangleListItemLeading.Icon,
                    icon = AppIcons.trash,
                    trailing = TangleListItemTrailing.None,
                    destructive = true,
                    onClick = if (model.canRemove) { { confirmingRemove = true } } else { null },
                )
            }
        }
    }
}

/**
 * Keeps no state of its own: both buttons forward straight to the caller's lambdas, and the caller
 * owns resetting the flag and performing the removal.
 */
@Composable
private fun FolderActionsRemoveConfirmation(
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = spacing.space16,
                vertical = spacing.space8,
            ),
        verticalArrangement = Arrangement.spacedBy(spacing.space16),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            text = "Remove folder? Its tracks leave Tangle. Files stay on your device.",
            style = TangleDesignSystem.typography.bodyMedium,
            color = DesignColors.Text.Neutral.secondary,
        )
        // Both buttons take weight(1f), so they split the row's width evenly, with Cancel placed
        // first and the destructive confirm placed last.
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.Top,
        ) {
            TangleButton(
                text = "Cancel",
                onClick = onCancel,
                appearance = TangleButtonAppearance.Ghost,
                tone = TangleButtonTone.Neutral,
                modifier = Modifier
                    .weight(1f)
                    .testTag("ui-shell:compact-folder-actions-remove-cancel"),
            )
            TangleButton(
                text = "Remove folder",
                onClick = onConfirm,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Destructive,
                modifier = Modifier
                    .weight(1f)
                    .testTag("ui-shell:compact-folder-actions-remove-confirm"),
            )
        }
    }
}

/*
 * Shows the file sources (local folders, external drives, USB and CD media) on the settings screen
 * and picks one of two layouts from the shell chrome read through a composition local. In the wide
 * layout a header row sits over one four-column row per source, with inline action buttons and an
 * optional live-sync switch in the last column. In the compact layout each source becomes a
 * one-line summary whose overflow button opens a sheet of actions built from that same source.
 * Both layouts pass only the source id, or the id with a flag, to their callbacks, so the caller
 * owns every change and must supply a new list for the rows to update. Both layouts end with an
 * "Add folder" link button.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Fill
import com.adamglin.phosphoricons.fill.Disc
import com.adamglin.phosphoricons.fill.Folder
import com.adamglin.phosphoricons.fill.HardDrive
import com.adamglin.phosphoricons.fill.Usb
import com.velnoro.player.ui.components.FileSourceStatus
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleIconButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleInputSize
import com.velnoro.p3.ui.designsystem.components.TangleSwitch
import com.velnoro.p3.ui.designsystem.components.TangleTableHeaderCell
import com.velnoro.p3.ui.designsystem.components.TangleTableSlotCell
import com.velnoro.p3.ui.designsystem.components.TangleTableTextCell
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.compactHitArea
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.app.ui.screens.sources.FileSourceRowUi
import com.velnoro.app.ui.screens.sources.FileSourceType
import com.velnoro.app.ui.screens.sources.StartEllipsizedPathText
import com.velnoro.app.ui.screens.sources.needsRefresh
import com.velnoro.player.ui.shell.compact.toFolderActions
import com.velnoro.player.ui.shell.compact.FolderActionsSheet
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * Fixed height of the header row; the four header cells inside it split the width equally by
 * weight.
 */
private val HeaderHeight = 36.dp

/**
 * Passing null for onOpen hides the open-folder action in both layouts, because each layout checks
 * it together with source.canOpenFolder. canEdit affects only edit and remove, and in the compact
 * layout it becomes the writable flag of the sheet model. onLiveSyncChange defaults to a no-op, so
 * callers without live sync can leave it out.
 */
@Composable
internal fun FileSourceTable(
    sources: List<FileSourceRowUi>,
    onOpen: ((Long) -> Unit)?,
    onSync: (Long) -> Unit,
    onEdit: (Long) -> Unit,
    onRemove: (Long) -> Unit,
    onAddFolder: () -> Unit,
    canEdit: Boolean = true,
    modifier: Modifier = Modifier,
    onLiveSyncChange: (Long, Boolean) -> Unit = { _, _ -> },
) {
    val spacing = TangleDesignSystem.spacing
    // A new CellConfig is built on each recomposition and shared by every data row and by the
    // trailing add-folder cell, so all of them use the same cell settings.
    val tableConfig = CellConfig()
    val transparent = Color.Transparent
    // Only the exact Compact chrome picks the list layout; any other chrome value falls through to
    // the table below.
    val isCompact = LocalShellChrome.current == ShellChrome.Compact

    // Compact chrome shows a plain list of rows instead of the table.
    if (isCompact) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .testTag("ui-shell:settings:files-table"),
        ) {
            sources.forEach { source ->
                key(source.id) {
                    CompactFileSourceRow(
                        source = source,
                        canEdit = canEdit,
                        canOpenFolder = onOpen != null && source.canOpenFolder,
                        onOpen = onOpen,
                        onSync = onSync,
                        onEdit = onEdit,
                        onRemove = onRemove,
                        onLiveSyncChange = onLiveSyncChange,
                    )
                }
            }
            TangleButton(
                text = "Add folder",
                onClick = onAddFolder,
                modifier = Modifier.padding(top = spacing.space8),
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Neutral,
                leadingIcon = AppIcons.plus,
                trailingIcon = null,
            )
        }
        // Returning here keeps the table layout below from also being composed in compact mode.
        return
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("ui-shell:settings:files-table"),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(HeaderHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Four labels, each with weight 1f, match the four weight-1f cells that
            // FileSourceTableRow emits, so header and data columns line up; adding or removing a
            // column means changing both places.
            listOf("Type", "Name", "Path", "Actions").forEach { label ->
                TangleTableHeaderCell(
                    text = label,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        sources.forEach { source ->
            key(source.id) {
                FileSourceTableRow(
                    source = source,
                    cellConfig = tableConfig,
                    transparent = transparent,
                    canEdit = canEdit,
                    onOpen = onOpen,
                    onSync = onSync,
                    onEdit = onEdit,
                    onRemove = onRemove,
                    onLiveSyncChange = onLiveSyncChange,
                )
            }
        }

        // The add-folder button sits in a table cell with the same config and transparent
        // background as the data cells, so it lines up with the column content above it.
        TangleTableSlotCell(
            cell = tableConfig,
            modifier = Modifier.fillMaxWidth(),
            background = transparent,
        ) {
            TangleButton(
                text = "Add folder",
                onClick = onAddFolder,
                size = TangleButtonSize.ExtraSmall,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Neutral,
                leadingIcon = AppIcons.plus,
                trailingIcon = null,
            )
        }
    }
}

/**
 * Shows the type icon, the name, a status dot with its label, and the path; every action goes
 * through a bottom sheet rather than inline buttons. canOpenFolder arrives already combined by the
 * caller from onOpen being non-null and source.canOpenFolder.
 */
@Composable
private fun CompactFileSourceRow(
    source: FileSourceRowUi,
    canEdit: Boolean,
    canOpenFolder: Boolean,
    onOpen: ((Long) -> Unit)?,
    onSync: (Long) -> Unit,
    onEdit: (Long) -> Unit,
    onRemove: (Long) -> Unit,
    onLiveSyncChange: (Long, Boolean) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // Keying remember on source.id resets the sheet to closed if this composition slot ever
    // receives a different source.
    var showSheet by remember(source.id) { mutableStateOf(false) }
    // Only Online gets the tertiary tone. Offline, Syncing and Error share the surface tone, so
    // the dot tells available sources apart from all others but does not tell those others apart
    // from each other.
    val statusTone = when (source.status) {
        FileSourceStatus.Online -> DesignColors.LightTheme.LightTertiary.instance.tone1
        FileSourceStatus.Offline -> DesignColors.LightTheme.LightSurface.instance.tone1
        FileSourceStatus.Syncing,
        FileSourceStatus.Error -> DesignColors.LightTheme.LightSurface.instance.tone1
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
    ) {
        TangleIcon(
            icon = sourceTypeIcon(source.type),
            contentDescription = null,
            size = TangleIconSize.Icon20,
            tint = DesignColors.LightTheme.LightPrimary.instance.tone4,
        )
        Column(modifier = Modifier.weight(1f)) {
            TangleText(
                text = source.name,
                style = TangleDesignSystem.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacing.space4),
            ) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .background(statusTone, CircleShape),
                )
                // The label comes from statusLabel with a trailing separator; an Offline source,
                // for example, renders "Missing ·" followed by its path.
                TangleText(
                    text = "${statusLabel(source.status)} ·",
                    style = TangleDesignSystem.typography.labelSmall,
                    color = when (source.status) {
                        FileSourceStatus.Online -> DesignColors.DarkTheme.DarkPrimary.instance.tone6
                        FileSourceStatus.Offline,
                        FileSourceStatus.Syncing,
                        FileSourceStatus.Error -> DesignColors.DarkTheme.DarkTertiary.instance.tone3
                    },
                    maxLines = 1,
                )
                // weight(1f) gives the path whatever width is left after the dot and status label
                // in this line.
                StartEllipsizedPathText(
                    path = source.path,
                    modifier = Modifier.weight(1f),
                    style = TangleDesignSystem.typography.bodySmall,
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
                )
            }
        }
        TangleIconButton(
            onClick = { showSheet = true },
            modifier = Modifier
                .compactHitArea()
                .testTag("ui-shell:compact-file-source-row-more"),
            icon = AppIcons.dotsThree,
            contentDescription = "Folder actions",
            size = TangleIconButtonSize.Small,
            appearance = TangleButtonAppearance.Ghost,
            tone = TangleButtonTone.Neutral,
        )
    }

    // The sheet is composed only while showSheet is true. Only onDismiss sets it back to false, so
    // closing the sheet after an action depends on FolderActionsSheet calling onDismiss.
    if (showSheet) {
        // The sheet model is rebuilt from the current source on each recomposition while the sheet
        // is open, so status changes that arrive during that time show up in the sheet.
        val actions = toFolderActions(
            source = source,
            canOpen = canOpenFolder,
            writable = canEdit,
        )
        FolderActionsSheet(
            model = actions,
            onOpen = onOpen?.let { open -> { open(source.id) } },
            onSync = { onSync(source.id) },
            onEdit = { onEdit(source.id) },
            onRemove = { onRemove(source.id) },
            onDismiss = { showSheet = false },
            onLiveSyncToggle = { onLiveSyncChange(source.id, it) },
        )
    }
}

/**
 * The label is used both as tooltip text and as the accessibility description. The modifier goes
 * to the icon button, not to the tooltip area, which lets the sync button rotate only the icon
 * button.
 */
@Composable
private fun FilesRowActionButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    TangleTooltipArea(
        tooltip = { TangleTooltip(label) },
    ) {
        TangleIconButton(
            onClick = onClick,
            modifier = modifier,
            icon = icon,
            contentDescription = label,
            size = TangleIconButtonSize.ExtraSmall,
            appearance = TangleButtonAppearance.Ghost,
            tone = TangleButtonTone.Neutral,
            enabled = enabled,
        )
    }
}

/**
 * Shows the switch inside a tooltip area whose text explains live sync more fully when it is on;
 * enabling and the checked value come entirely from the caller.
 */
@Composable
private fun FilesRowLiveSyncSwitch(
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    TangleTooltipArea(
        tooltip = {
            TangleTooltip(
                text = if (checked) {
                    "Live sync on: changes in this folder come in by themselves"
                } else {
                    "Live sync"
                },
            )
        },
    ) {
        TangleSwitch(
            checked = checked,
            onCheckedChange = onChange,
            size = TangleInputSize.Small,
            enabled = enabled,
            testTag = "ui-shell:settings:files-live-sync-switch",
        )
    }
}

/**
 * While syncing, the button turns one full 360-degree rotation every 1000 ms at constant speed and
 * repeats without end. The animation exists only in the syncing branch, so when syncing turns
 * false the transition leaves composition and the button is drawn unrotated again. Spinning does
 * not disable it: clicks still depend only on enabled.
 */
@Composable
private fun FilesRowSyncActionButton(
    onSync: () -> Unit,
    enabled: Boolean,
    syncing: Boolean,
) {
    if (syncing) {
        val rotation = rememberInfiniteTransition(label = "files-row-sync")
            .animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing)),
                label = "files-row-sync-rotation",
            )
        // rotation.value is read while composing this modifier, so this button recomposes on each
        // animation frame while the sync runs.
        FilesRowActionButton(
            label = "Sync folder",
            icon = AppIcons.arrowsClockwise,
            onClick = onSync,
            enabled = enabled,
            modifier = Modifier.rotate(rotation.value),
        )
    } else {
        FilesRowActionButton(
            label = "Sync folder",
            icon = AppIcons.arrowsClockwise,
            onClick = onSync,
            enabled = enabled,
        )
    }
}

/**
 * Emits four cells, each with weight 1f, in header order: type (icon and label), name, path and
 * actions. Every cell uses the shared cell config and a transparent background.
 */
@Composable
private fun FileSourceTableRow(
    source: FileSourceRowUi,
    cellConfig: CellConfig,
    transparent: Color,
    canEdit: Boolean,
    onOpen: ((Long) -> Unit)?,
    onSync: (Long) -> Unit,
    onEdit: (Long) -> Unit,
    onRemove: (Long) -> Unit,
    onLiveSyncChange: (Long, Boolean) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // Same status-to-tone mapping as the compact row; here it colors the name text rather than a
    // dot.
    val statusTone = when (source.status) {
        FileSourceStatus.Online -> DesignColors.LightTheme.LightTertiary.instance.tone1
        FileSourceStatus.Offline -> DesignColors.LightTheme.LightSurface.instance.tone1
        FileSourceStatus.Syncing,
        FileSourceStatus.Error -> DesignColors.LightTheme.LightSurface.instance.tone1
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        TangleTableSlotCell(
            cell = cellConfig,
            modifier = Modifier.weight(1f),
            background = transparent,
        ) {
            TangleIcon(
                icon = sourceTypeIcon(source.type),
                contentDescription = null,
                size = TangleIconSize.Icon20,
                tint = DesignColors.LightTheme.LightPrimary.instance.tone4,
            )
            TangleText(
                text = sourceTypeLabel(source.type),
                style = TangleDesignSystem.typography.bodySmall,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        TangleTableTextCell(
            text = source.name,
            cell = cellConfig,
            modifier = Modifier.weight(1f),
            color = statusTone,
            background = transparent,
        )

        TangleTableSlotCell(
            cell = cellConfig,
            modifier = Modifier.weight(1f),
            background = transparent,
        ) {
            StartEllipsizedPathText(
                path = source.path,
                modifier = Modifier.fillMaxWidth(),
                style = TangleDesignSystem.typography.bodySmall,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
            )
        }

        TangleTableSlotCell(
            cell = cellConfig,
            modifier = Modifier.weight(1f),
            background = transparent,
        ) {
            // A null liveSync leaves the switch out entirely. When a value is present, the switch
            // can be toggled only while the source is Online, and each toggle reports the id with
            // the new state.
            source.liveSync?.let { checked ->
                FilesRowLiveSyncSwitch(
                    checked = checked,
                    enabled = source.status == FileSourceStatus.Online,
                    onChange = { onLiveSyncChange(source.id, it) },
                )
            }
            // The open button is left out entirely, not disabled, when there is no handler or the
            // source cannot be opened.
            if (onOpen != null && source.canOpenFolder) {
                FilesRowActionButton(
                    label = "Open folder",
                    icon = AppIcons.folder,
                    onClick = { onOpen(source.id) },
                )
            }
            // Whether sync is enabled depends only on source.canSync, not on canEdit, so read-only
            // callers can still start a sync.
            FilesRowSyncActionButton(
                onSync = { onSync(source.id) },
                enabled = source.canSync,
                syncing = source.isSyncing,
            )
            // Editing needs write access and is also disabled while the source is syncing.
            FilesRowActionButton(
                label = "Edit folder",
                icon = AppIcons.notePencil,
                onClick = { onEdit(source.id) },
                enabled = canEdit && !source.isSyncing,
            )
            // Remove is enabled only when canEdit and needsRefresh(source) are both true.
            FilesRowActionButton(
                label = "Remove folder",
                icon = AppIcons.trash,
                onClick = { onRemove(source.id) },
                enabled = canEdit && needsRefresh(source),
            )
        }
    }
}

/**
 * The when is exhaustive over FileSourceType, so a new source type will not compile until it is
 * mapped here and in sourceTypeLabel.
 */
private fun sourceTypeIcon(type: FileSourceType): ImageVector = when (type) {
    FileSourceType.LocalFolder -> PhosphorIcons.Fill.Folder
    FileSourceType.ExternalHarddrive -> PhosphorIcons.Fill.HardDrive
    FileSourceType.USB -> PhosphorIcons.Fill.Usb
    FileSourceType.CD -> PhosphorIcons.Fill.Disc
}

/**
 * Public text label for each source type; the table shows it next to the type icon.
 */
fun sourceTypeLabel(type: FileSourceType): String = when (type) {
    FileSourceType.LocalFolder -> "Local folder"
    FileSourceType.ExternalHarddrive -> "Hard drive"
    FileSourceType.USB -> "USB"
    FileSourceType.CD -> "CD"
}

/**
 * Public user-facing status text; note that Offline is shown as "Missing" and Online as
 * "Available", so the labels do not match the enum names.
 */
fun statusLabel(status: FileSourceStatus): String = when (status) {
    FileSourceStatus.Online -> "Available"
    FileSourceStatus.Offline -> "Missing"
    FileSourceStatus.Syncing -> "Syncing"
    FileSourceStatus.Error -> "Error"
}

/*
 * Shows a dialog that lists Rekordbox library backups from a RekordboxBackupService and lets the
 * user create, restore or delete them. The public composable forwards to a private content
 * composable, which holds the backup list, a busy flag and a restore-failure flag in remembered
 * state. Each action launches a coroutine on the composition's scope, sets busy, calls the service
 * inside runCatching, and then reloads the list through refreshBackups, which clears busy when the
 * listing finishes. While busy, row actions are hidden and the create button is disabled. Create
 * and restore also need a non-blank libraryPath.
 */
package com.velnoro.player.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.adamglin.phosphoricons.Fill
import com.adamglin.phosphoricons.fill.File
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.InteractionModifiers
import com.velnoro.p3.ui.designsystem.tokens.CornerShapes
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.platform.rekordbox.RekordboxBackup
import com.velnoro.p3.platform.rekordbox.RekordboxBackupService
import kotlinx.coroutines.launch

/**
 * Entry point. When libraryPath is left at its null default, create and restore do nothing, and
 * only listing and deleting work.
 */
@Deprecated("Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Composable
fun RekordboxDBBackupModal(
    onDismiss: () -> Unit,
    service: RekordboxBackupService,
    libraryPath: String? = null
) {
    RekordboxDBBackupModalContent(onDismiss, service, libraryPath)
}

@Composable
private fun RekordboxDBBackupModalContent(
    onDismiss: () -> Unit,
    service: RekordboxBackupService,
    libraryPath: String?
) {
    // Replaced as a whole on each refresh. A listing failure leaves it empty, so the dialog shows
    // "No backups yet" rather than an error.
    var backups by remember { mutableStateOf<List<RekordboxBackup>>(emptyList()) }
    // Set true by each action before it calls the service, and reset only at the end of
    // refreshBackups, so it covers both the action and the reload that follows it.
    var busy by remember { mutableStateOf(false) }
    // Written only by restore. It stays true until a later restore succeeds, so delete and create
    // never clear the message.
    var restoreFailed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val spacing = TangleDesignSystem.spacing

    // Reloads the backup list, keeping the modal busy while it loads
    fun refreshBackups() {
        // Runs as its own coroutine. Callers that invoke it from inside their own launch do not
        // wait for it, so their coroutine ends while the refresh is still running and busy is
        // still true.
        scope.launch {
            busy = true
            // getOrDefault turns any exception from listBackups into an empty list.
            backups = runCatching { service.listBackups() }.getOrDefault(emptyList())
            busy = false
        }
    }

    // The Unit key runs the initial load once, when the dialog enters composition, and not on
    // later recompositions.
    LaunchedEffect(Unit) {
        refreshBackups()
    }

    TangleDialog(
        header = TangleDialogHeader(
            title = "Rekordbox Library Backups",
            subtitle = "Create, restore, or delete backups of your Rekordbox library."
        ),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Close",
            onPrimary = onDismiss
        )
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(spacing.space12)) {
            // Rows follow the order the service returns; nothing here sorts or removes duplicates.
            backups.forEach { backup ->
                BackupRow(
                    label = backup.name,
                    onDelete = {
                        if (busy.not()) {
                            // The busy check ignores taps while an operation runs, and the icon is
                            // hidden then through showActions. Any delete error is discarded, and
                            // the refresh shows whether the backup is really gone.
                            scope.launch {
                                busy = true
                                runCatching { service.deleteBackup(backup) }
                                refreshBackups()
                            }
                        }
                    },
                    onRestore = {
                        if (!libraryPath.isNullOrBlank() && busy.not()) {
                            // Unlike delete, restore needs a non-blank path as well as being idle.
                            // For example, with libraryPath = "" a tap on restore does nothing at
                            // all.
                            scope.launch {
                                busy = true
                                // libraryPath was checked non-blank before launching; a failed
                                // restore is caught by runCatching and shown below the list, and
                                // the list is reloaded either way.
                                restoreFailed = runCatching { service.restoreBackup(backup, libraryPath) }.isFailure
                                refreshBackups()
                            }
                        }
                    },
                    showActions = busy.not()
                )
            }
            // Shown below the rows, after the last backup.
            if (restoreFailed) {
                TangleText(
                    text = "Restore failed",
                    style = TangleDesignSystem.typography.caption,
                    color = DesignColors.DarkTheme.DarkPrimary.tone1
                )
            }
            // Hidden while busy, so the message does not appear during the initial load while the
            // list is still empty.
            if (backups.isEmpty() && busy.not()) {
                TangleText(
                    text = "No backups yet",
                    style = TangleDesignSystem.typography.caption,
                    color = DesignColors.DarkTheme.DarkPrimary.tone3
                )
            }
            // The label reads "Working..." during any action or refresh. The enabled flag matches
            // the onClick guard, so the same conditions are checked in both places.
            TangleButton(
                text = if (busy) "Working..." else "Create New Backup",
                onClick = {
                    if (!libraryPath.isNullOrBlank() && busy.not()) {
                        scope.launch {
                            busy = true
                            // A failure here is swallowed like delete; the following
                            // refresh shows whatever backups actually exist afterwards.
                            runCatching { service.createBackup(libraryPath) }
                            refreshBackups()
                        }
                    }
                },
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                leadingIcon = AppIcons.plus,
                enabled = busy.not() && libraryPath.isNullOrBlank().not()
            )
        }
    }
}

/**
 * Draws one backup as a bordered box holding a file icon and the name, followed by delete and
 * restore icons only when showActions is true.
 */
@Composable
private fun BackupRow(label: String, onDelete: () -> Unit, onRestore: () -> Unit, showActions: Boolean, modifier: Modifier = Modifier) {
    val spacing = com.velnoro.p3.ui.designsystem.TangleDesignSystem.spacing
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing.space8)
    ) {
        // weight(1f) lets the label box take the remaining width, which keeps the action icons at
        // the row's right edge.
        Row(
            modifier = Modifier
                .weight(1f)
                .border(
                    com.velnoro.p3.ui.designsystem.TangleDesignSystem.strokes.thin,
                    DesignColors.AccentTheme.AccentPrimary.tone3,
                    CornerShapes.smallShape
                )
                .padding(horizontal = spacing.space8, vertical = spacing.space4),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing.space4)
        ) {
            com.velnoro.p3.ui.designsystem.components.TangleIcon(
                imageVector = com.adamglin.PhosphorIcons.Fill.File,
                contentDescription = "Backup file",
                modifier = Modifier.size(16.dp),
                tint = com.velnoro.p3.ui.designsystem.tokens.DesignColors.LightTheme.LightPrimary.tone1
            )
            TangleText(
                text = label,
                style = TangleDesignSystem.typography.caption,
                color = DesignColors.DarkTheme.DarkPrimary.tone1
            )
        }
        // When this is false the icons are removed rather than disabled, so the label box widens
        // to fill the row while work is in progress.
        if (showActions) {
            com.velnoro.p3.ui.designsystem.components.TangleIcon(
                imageVector = AppIcons.trash,
                contentDescription = "Delete backup",
                modifier = InteractionModifiers.clickableNoIndication(Modifier.size(20.dp), onClick = onDelete),
                tint = com.velnoro.p3.ui.designsystem.tokens.DesignColors.LightTheme.LightPrimary.tone1
            )
            // Restore sits after delete. Both use the same 20dp clickable icon with no press
            // indication.
            com.velnoro.p3.ui.designsystem.components.TangleIcon(
                imageVector = AppIcons.arrowsClockwise,
                contentDescription = "Restore backup",
                modifier = InteractionModifiers.clickableNoIndication(Modifier.size(20.dp), onClick = onRestore),
                tint = com.velnoro.p3.ui.designsystem.tokens.DesignColors.LightTheme.LightPrimary.tone1
            )
        }
    }
}

/*
 * A three-step Compose dialog for restoring app data from local backup files. On first composition
 * it resolves the backup folder from database info and the stored preference, lists that folder's
 * files, and shows NoBackups if none parse as backup entries, otherwise SelectBackup. SelectBackup
 * shows a picker that writes selectedIndex; its primary button only advances to ConfirmRestore,
 * which launches restoreSelectedBackup with the chosen path. NoBackups instead offers a restore
 * from an arbitrary file through scanBackupFolder. All state lives in remembered MutableState
 * holders passed into the top-level helpers, and the shared isRestoring flag makes both restore
 * paths ignore a second launch while one is running.
 */
package com.velnoro.dedupe.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.data.room.getDatabaseInfo
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.platform.backup.DatabasePathResolver
import com.velnoro.p3.platform.versions.FileVersions
import com.velnoro.p3.platform.files.fileNameOf
import com.velnoro.p3.platform.files.listFilePaths
import com.velnoro.p3.platform.restore.RestoreResult
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleCallout
import com.velnoro.p3.ui.designsystem.components.TangleCalloutAppearance
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.player.ui.shell.compact.CompactPickerOption
import com.velnoro.player.ui.shell.compact.CompactPickerSheet
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.app.ui.shell.settings.renderFieldLabel
import com.velnoro.app.ui.shell.settings.settingsPopupPositionProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * In the shown code, restartOnRestore only decides whether a failure message can open an issue,
 * and onRestart, which defaults to onRestored, is only called by the restore-from-file path.
 */
@Composable
public fun RestoreFromBackupModal(
  onRestored: () -> Unit,
  onDismiss: () -> Unit,
  storage: StorageSettingsController,
  preferences: PreferencesRepository,
  feedback: FeedbackSink,
  onRestart: () -> Unit = onRestored,
  restartOnRestore: Boolean = true
) {
  // Index into the picker list; refreshBackupList resets it to 0 whenever it falls outside the
  // loaded list.
  val selectedIndex = remember { mutableIntStateOf(0) }
  val scope = rememberCoroutineScope()
  // Shared by both restore paths: it disables and shows loading on the primary buttons, and the
  // suspend helpers return early while it is true.
  val isRestoring = remember { mutableStateOf(false) }
  val errorMessage = remember { mutableStateOf<String?>(null) }
  // Holds the resolved backup folder; only refreshBackupList reads it.
  val pathText = remember { mutableStateOf("") }
  // Full paths of every file in the folder, including files whose names do not parse as backups.
  val backups = remember { mutableStateOf(emptyList<String>()) }
  val dropdownExpanded = remember { mutableStateOf(false) }
  val spacing = TangleDesignSystem.spacing

  // Keyed on Unit, so this runs once each time the modal enters composition; only the database
  // info lookup is moved to Dispatchers.Default.
  LaunchedEffect(Unit) {
    val info = withContext(Dispatchers.Default) { getDatabaseInfo() }
    setPathText(pathText, DatabasePathResolver.backupFolderPath(info.dbFolderPath, preferences.backupFolder()))
    refreshBackupList(pathText, backups, selectedIndex)
  }

  // Recomputed whenever the list is replaced; mapNotNull drops files whose names do not parse as
  // backup entries.
  val backupNames = remember(backups.value) {
    backups.value.mapNotNull { parseBackupEntry(it)?.displayName }
  }
  // Keyed on backupNames, so a new list resets the step. On first composition the list is empty
  // and NoBackups shows; once the effect loads, say, two parseable files, the step becomes
  // SelectBackup.
  val step = remember(backupNames) {
    mutableStateOf(if (backupNames.isEmpty()) RestoreModalStep.NoBackups else RestoreModalStep.SelectBackup)
  }

  when (step.value) {
    // The primary action here restores from a file chosen outside the backup list and reports
    // success through onRestart.
    RestoreModalStep.NoBackups -> {
      TangleDialog(
        header = TangleDialogHeader("Restore local backup", "No automatic backups were found in your backup folder."),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
          primaryLabel = if (isRestoring.value) "Restoring..." else "Restore from file",
          onPrimary = { scope.launchBackupScan(storage, onRestart, isRestoring, errorMessage) },
          primaryEnabled = !isRestoring.value,
          primaryLoading = isRestoring.value,
          dismissLabel = "Close",
          onDismiss = onDismiss)) {
        RestoreWarningContent(spacing, errorMessage.value)
      }
    }
    RestoreModalStep.SelectBackup -> {
      // Falls back to an empty string when the index is out of range, so the picker button shows
      // "Select backup".
      val selectedName = backupNames.getOrNull(selectedIndex.intValue) ?: ""
      TangleDialog(
        header = TangleDialogHeader(
          "Restore local backup",
          "Replace your current Tangle data with a previous backup. Your source libraries won\u2019t be affected."),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
          primaryLabel = "Restore backup",
          onPrimary = { step.value = RestoreModalStep.ConfirmRestore },
          primaryEnabled = backupNames.isNotEmpty(),
          dismissLabel = "Cancel",
          onDismiss = onDismiss)) {
        SelectBackupContent(selectedName, backupNames, selectedIndex, dropdownExpanded, errorMessage.value)
      }
    }
    // Dismissing this dialog returns to SelectBackup rather than closing the whole modal.
    RestoreModalStep.ConfirmRestore -> {
      // An out-of-range index gives an empty path, which keeps the primary button disabled.
      val selectedPath = backups.value.getOrNull(selectedIndex.intValue) ?: ""
      TangleDialog(
        header = TangleDialogHeader(
          "Restore backup?",
          "This will replace your current Tangle data with the selected backup. Tangle will restart to complete the restore. This can\u2019t be undone."),
        onDismiss = { step.value = RestoreModalStep.SelectBackup },
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.None,
        footer = TangleDialogFooter(
          primaryLabel = "Restore & restart",
          onPrimary = {
            scope.launchRestore(
              storage, onRestored, feedback, restartOnRestore, isRestoring, errorMessage, step, selectedPath)
          },
          primaryEnabled = !isRestoring.value && selectedPath.isNotBlank(),
          primaryDestructive = true,
          primaryLoading = isRestoring.value,
          dismissLabel = "Cancel",
          onDismiss = { step.value = RestoreModalStep.SelectBackup }))
    }
  }
}

@Composable
private fun RestoreErrorCallout(message: String?) {
  // Null, empty and whitespace-only messages render nothing.
  if (message.isNullOrBlank()) {
    return
  }
  TangleCallout(
    text = message,
    appearance = TangleCalloutAppearance.Error)
}

@Composable
private fun SelectBackupContent(
  selectedName: String,
  backupNames: List<String>,
  selectedIndex: MutableIntState,
  dropdownExpanded: MutableState<Boolean>,
  errorMessage: String?
) {
  val spacing = TangleDesignSystem.spacing
  Column(verticalArrangement = Arrangement.spacedBy(spacing.space8), modifier = Modifier.fillMaxWidth()) {
    renderFieldLabel("Backup")
    Box(contentAlignment = Alignment.TopStart) {
      TangleButton(
        text = selectedName.ifBlank { "Select backup" },
        onClick = dropdownExpanded::toggle,
        size = TangleButtonSize.Small,
        appearance = TangleButtonAppearance.Link,
        tone = TangleButtonTone.Neutral,
        leadingIcon = null,
        trailingIcon = AppIcons.caretDown)
      // Compact shells pick from a sheet; other shells get a popup anchored to the button.
      val useCompactPicker = if (dropdownExpanded.value) LocalShellChrome.current == ShellChrome.Compact else false
      if (useCompactPicker) {
        CompactPickerSheet(
          "Backup",
          backupNames.map { CompactPickerOption(it) },
          selectedIndex.intValue,
          { selectedIndex.intValue = it },
          { dropdownExpanded.value = false })
      } else if (dropdownExpanded.value) {
        // Kept across recompositions so the popup keeps one position provider while it is shown.
        val positionProvider = remember { settingsPopupPositionProvider() }
        Popup(
          popupPositionProvider = positionProvider,
          onDismissRequest = { dropdownExpanded.value = false },
          properties = PopupProperties(focusable = true, dismissOnClickOutside = true)) {
          // Fixed width, so long backup names do not resize the popup.
          Box(modifier = Modifier.width(280.dp)) {
            TanglePopoverSurface {
              TanglePopoverSection(title = null) {
                BackupMenuItems(backupNames, selectedIndex, dropdownExpanded)
              }
            }
          }
        }
      }
    }
    RestoreErrorCallout(errorMessage)
  }
}

@Composable
private fun RestoreWarningContent(spacing: SpacingScale, errorMessage: String?) {
  Column(verticalArrangement = Arrangement.spacedBy(spacing.space16), modifier = Modifier.fillMaxWidth()) {
    TangleCallout(
      text = "If you have a copy of the database file, you can restore it manually.",
      appearance = TangleCalloutAppearance.Warning)
    RestoreErrorCallout(errorMessage)
  }
}

@Composable
private fun BackupMenuItems(
  list: List<String>,
  selectedIndex: MutableIntState,
  dropdownExpanded: MutableState<Boolean>
) {
  // The selected row shows a check icon; the other rows reserve the icon's space so every label
  // lines up.
  list.forEachIndexed { idx, name ->
    val selected = idx == selectedIndex.intValue
    TanglePopoverMenuItem(
      label = name,
      onClick = { selectBackupIndex(idx, selectedIndex, dropdownExpanded) },
      icon = if (selected) AppIcons.check else null,
      reserveIconSpace = !selected)
  }
}

private fun setPathText(pathText: MutableState<String>, value: String) {
  pathText.value = value
}

/**
 * Parses only the file name, not the directory part; null means the file is not a recognised
 * backup.
 */
private fun parseBackupEntry(path: String): FileVersions.BackupEntry? {
  return FileVersions.BackupEntry.parse(fileNameOf(path))
}

private fun refreshBackupList(
  pathText: MutableState<String>,
  backups: MutableState<List<String>>,
  selectedIndex: MutableIntState
) {
  // Whitespace around the folder path is trimmed before listing, and the whole list is replaced.
  backups.value = listFilePaths(pathText.value.trim())
  // For example, index 3 with two files resets to 0. An empty list also resets to 0, and callers
  // handle that with getOrNull.
  if (selectedIndex.intValue !in backups.value.indices) {
    selectedIndex.intValue = 0
  }
}

/**
 * Launched in the composition's scope, so the job is cancelled if the modal leaves composition.
 */
private fun CoroutineScope.launchBackupScan(
  storage: StorageSettingsController,
  onRestored: () -> Unit,
  isRestoring: MutableState<Boolean>,
  errorMessage: MutableState<String?>
) {
  launch {
    scanBackupFolder(storage, onRestored, isRestoring, errorMessage)
  }
}

private suspend fun scanBackupFolder(
  storage: StorageSettingsController,
  onRestored: () -> Unit,
  isRestoring: MutableState<Boolean>,
  errorMessage: MutableState<String?>
) {
  // Re-entry guard: a second tap while a restore runs returns without touching any state.
  if (isRestoring.value) {
    return
  }
  isRestoring.value = true
  errorMessage.value = null
  // A null result clears the busy flag with no message and no callback; a failure is shown inline
  // through the error callout.
  when (val result = storage.restoreFromFile()) {
    null -> {
      isRestoring.value = false
    }
    RestoreResult.RestoreSuccess -> {
      isRestoring.value = false
      onRestored()
    }
    is RestoreResult.Failed -> {
      errorMessage.value = result.message
      isRestoring.value = false
    }
  }
}

private fun CoroutineScope.launchRestore(
  storage: StorageSettingsController,
  onRestored: () -> Unit,
  feedback: FeedbackSink,
  restartOnRestore: Boolean,
  isRestoring: MutableState<Boolean>,
  errorMessage: MutableState<String?>,
  step: MutableState<RestoreModalStep>,
  path: String
) {
  launch {
    restoreSelectedBackup(storage, onRestored, feedback, restartOnRestore, isRestoring, errorMessage, step, path)
  }
}

/**
 * Unlike scanBackupFolder, a failure here goes to the feedback sink instead of the inline callout,
 * and the dialog steps back to selection. errorMessage is cleared at the start but never set in
 * this function.
 */
private suspend fun restoreSelectedBackup(
  storage: StorageSettingsController,
  onRestored: () -> Unit,
  feedback: FeedbackSink,
  restartOnRestore: Boolean,
  isRestoring: MutableState<Boolean>,
  errorMessage: MutableState<String?>,
  step: MutableState<RestoreModalStep>,
  path: String
) {
  // Same guard as in scanBackupFolder, so a repeated confirm tap cannot start a second restore.
  if (isRestoring.value) {
    return
  }
  isRestoring.value = true
  errorMessage.value = null
  when (val result = storage.restoreBackup(path)) {
    RestoreResult.RestoreSuccess -> {
      isRestoring.value = false
      onRestored()
    }
    is RestoreResult.Failed -> {
      isRestoring.value = false
      // The fixed dedupeId lets repeated failures share one feedback identity; canOpenIssue
      // follows restartOnRestore.
      feedback.submit(
        FeedbackMessage(
          dedupeId = "restore-backup-error",
          title = "Error restoring from backup",
          errorMessage = result.message,
          canOpenIssue = restartOnRestore,
          debugLabel = "restore",
          debugCode = "restore_from_backup_failed"))
      // Returning to SelectBackup lets the user choose another backup without reopening the modal.
      step.value = RestoreModalStep.SelectBackup
    }
  }
}

/**
 * Used as the picker button's click handler, so each tap opens or closes the dropdown.
 */
private fun MutableState<Boolean>.toggle() {
  value = !value
}

private fun selectBackupIndex(
  index: Int,
  selectedIndex: MutableIntState,
  dropdownExpanded: MutableState<Boolean>
) {
  // Choosing an item also closes the popup, so a single tap both selects and dismisses it.
  selectedIndex.intValue = index
  dropdownExpanded.value = false
}

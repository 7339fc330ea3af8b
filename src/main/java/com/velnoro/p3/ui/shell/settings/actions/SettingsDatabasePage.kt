/*
 * Builds the database settings screen as a column of six sections: library location, backup
 * location, automatic and manual backups, restore, audio cache and deletion. Each section keeps
 * its own remembered state and coroutine scope and loads its data when it first enters
 * composition. The SettingsDatabasePage object holds the platform lookups and folder pickers, and
 * they write their results into MutableState holders that the sections pass in. A finished manual
 * backup calls back into the page, which increments a counter that the backups section uses as an
 * effect key, so that section reloads.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.app.BrowserLauncher
import com.velnoro.p3.data.file.FolderPicker
import com.velnoro.p3.data.room.readDatabaseInfo
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.platform.backup.BackupService
import com.velnoro.p3.platform.storage.DatabaseLookupResult
import com.velnoro.p3.platform.backup.DatabasePathResolver
import com.velnoro.p3.platform.db.DatabaseFileChecks
import com.velnoro.p3.platform.db.DatabaseFolderResolver
import com.velnoro.p3.platform.files.latestVersion
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleInputGroup
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.designsystem.components.TangleSwitch
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.support.formatDateTime
import com.velnoro.dedupe.ui.screens.settings.StorageSettingsController
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.p3.ui.shell.settings.pages.database.SettingsDatabaseInfoCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings page for the library database: its location, local backups,
 * automatic backups, restore, the Bandcamp audio cache and deletion.
 */
@Composable
fun SettingsDatabasePage(
    onRestoreLocal: () -> Unit,
    onRestoreFromFile: () -> Unit,
    onDelete: () -> Unit,
    onValidDatabase: (String) -> Unit,
    onInvalidDatabase: (String) -> Unit,
    controller: StorageSettingsController,
    repository: PreferencesRepository,
    backupService: BackupService,
    feedbackSink: FeedbackSink,
    modifier: Modifier = Modifier
) {
    // Bumped after a manual backup so the backups section reloads.
    var backupCount by remember { mutableIntStateOf(0) }
    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space0),
        modifier = modifier.fillMaxWidth()
    ) {
        // The library section gets only the two validation callbacks, because it reads the
        // database paths itself through SettingsDatabasePage.refreshDatabaseInfo.
        SettingsDatabaseLibraryDataSection(
            onValidDatabase = onValidDatabase, onInvalidDatabase = onInvalidDatabase
        )
        // backupCount is passed as a plain Int. Each new value is a new key for the section's
        // LaunchedEffect, which makes it reload the backup folder and the "Last backup" text.
        SettingsDatabaseBackupsSection(repository = repository, backupCount = backupCount)
        // onBackupDone increments backupCount. That recomposes this page and hands the backups
        // section the new count.
        SettingsDatabaseCreateBackupsSection(
            controller = controller,
            repository = repository,
            backupService = backupService,
            feedbackSink = feedbackSink,
            onBackupDone = { backupCount += 1 }
        )
        // The restore and delete sections only forward the caller's callbacks. This page performs
        // no restore or deletion itself.
        SettingsDatabaseRestoreSection(onRestoreLocal = onRestoreLocal, onRestoreFromFile = onRestoreFromFile)
        SettingsDatabaseBandcampAudioSection(controller = controller)
        SettingsDatabaseDeleteSection(onDelete = onDelete)
    }
}

/**
 * The page's work that its lifted pieces (LibraryLocationChanger, BackupsLocationChanger,
 * BackupCreator, LoadingFlagRunner) call, over the sections' state.
 */
object SettingsDatabasePage {
    /**
     * Writes straight into the holder that the create-backups section reads through a delegated
     * var. The write recomposes that section, which updates the button label and its enabled
     * state.
     */
    fun updateCreatingBackup(creatingBackup: MutableState<Boolean>, value: Boolean) {
        creatingBackup.value = value
    }

    /**
     * Same as updateCreatingBackup, but for the flag behind the delete-saved-audio button.
     */
    fun updateDeleting(deleting: MutableState<Boolean>, value: Boolean) {
        deleting.value = value
    }

    // Platform lookups run off the UI thread.
    fun refreshDatabaseInfo(
        scope: CoroutineScope,
        dbPath: MutableState<String>,
        dbFolderPath: MutableState<String>,
        lastModified: MutableState<String?>,
    ) {
        // Returns at once; the work runs in a job launched on the caller's scope. readDatabaseInfo
        // runs on Dispatchers.Default. The three state writes run after withContext returns, back
        // on the scope's own dispatcher. Calling this twice launches two independent jobs, and
        // whichever finishes last sets the values.
        scope.launch {
            val info = withContext(Dispatchers.Default) {
                readDatabaseInfo()
            }
            dbPath.value = info.dbPath
            dbFolderPath.value = info.dbFolderPath
            // A null timestamp leaves lastModified null, and the library section shows that as
            // "—".
            lastModified.value = info.lastModifiedEpochMillis?.let { formatDateTime(it) }
        }
    }

    // An existing database goes to [onFolderSelected]; any other pick to [onFileSelected], and the
    // info is reloaded.
    fun selectDatabaseFile(
        scope: CoroutineScope,
        onFolderSelected: (String) -> Unit,
        onFileSelected: (String) -> Unit,
        dbFolderPath: MutableState<String>,
        dbPath: MutableState<String>,
        lastModified: MutableState<String?>,
    ) {
        scope.launch {
            // The current folder is passed as the starting point, or null when it is still blank.
            // A blank result ends the job without calling either callback and without a refresh.
            val picked = DatabaseFolderResolver.resolve(dbFolderPath.value.ifBlank { null })
            if (picked.isBlank()) return@launch
            // When the pick passes DatabaseFileChecks, the job hands it to onFolderSelected and
            // returns without reloading the info.
            if (DatabaseFileChecks.isValid(picked)) {
                onFolderSelected(picked)
                return@launch
            }
            // Any other non-blank pick goes to onFileSelected. The refresh then launches as a
            // separate job in the same scope and does not wait for anything onFileSelected starts.
            onFileSelected(picked)
            refreshDatabaseInfo(scope, dbPath, dbFolderPath, lastModified)
        }
    }

    /**
     * Fills three holders in order. First the database folder, then the stored custom backup
     * folder (null when none is stored), then a last-backup label for the folder that
     * DatabasePathResolver derives from those two. Both platform lookups run on
     * Dispatchers.Default. repository.backupFolder() runs on the scope's dispatcher.
     */
    fun refreshBackupInfo(
        scope: CoroutineScope,
        repository: PreferencesRepository,
        dbFolderPath: MutableState<String>,
        backupFolder: MutableState<String?>,
        lastBackup: MutableState<String?>,
    ) {
        scope.launch {
            val info = withContext(Dispatchers.Default) {
                readDatabaseInfo()
            }
            dbFolderPath.value = info.dbFolderPath
            // backupFolder is written before the resolve on the next line reads it back, so the
            // location always uses the value just loaded.
            backupFolder.value = repository.backupFolder()
            val location = DatabasePathResolver.resolve(info.dbFolderPath, backupFolder.value)
            val result = withContext(Dispatchers.Default) {
                DatabaseLookupResult.find(location)
            }
            // The label prefers latestVersion of the location. Only when that is null does it fall
            // back to the modification time of the database found there. When both are null, the
            // label stays null and the section shows "—".
            lastBackup.value = latestVersion(location)
                ?: result.info?.lastModifiedEpochMillis?.let { formatDateTime(it) }
        }
    }

    // Picking the default folder clears the stored preference; [path] is the folder shown now.
    fun selectBackupFolder(
        scope: CoroutineScope,
        path: String,
        repository: PreferencesRepository,
        backupLocation: MutableState<String>,
        backupFolder: MutableState<String?>,
        lastBackupTime: MutableState<String?>,
    ) {
        scope.launch {
            // The picker starts at the shown folder, or at null when that is blank. A blank result
            // means nothing was picked, so nothing is stored and nothing reloads.
            val pickedFolder = FolderPicker.pick(path.ifBlank { null })
            if (pickedFolder.isBlank()) return@launch
            // Compared with isSame rather than string equality, so an equivalent path to the
            // default folder still counts as the default. When the database folder is still blank,
            // every pick is stored as a custom folder.
            val resetToDefault = backupLocation.value.isNotBlank() &&
                DatabasePathResolver.isSame(backupLocation.value, pickedFolder)
            // Example: with backupLocation "/data/lib", picking a path that isSame treats as
            // "/data/lib" stores null, which means the default folder. Picking "/other" stores
            // "/other".
            repository.setBackupFolder(if (resetToDefault) null else pickedFolder)
            // Reloads after the preference is written, so the shown folder and "Last backup"
            // reflect the new choice.
            refreshBackupInfo(scope, repository, backupLocation, backupFolder, lastBackupTime)
        }
    }
}

// MARK: - Section: Library data

@Composable
private fun SettingsDatabaseLibraryDataSection(
    onValidDatabase: (String) -> Unit,
    onInvalidDatabase: (String) -> Unit
) {
    // Each value is kept both as a MutableState holder, which the helpers take and write, and as a
    // delegated val, which this composable reads.
    val dbPathState = remember { mutableStateOf("") }
    val dbPath by dbPathState
    val dbFolderPathState = remember { mutableStateOf("") }
    val dbFolderPath by dbFolderPathState
    val lastModifiedState = remember { mutableStateOf<String?>(null) }
    val lastModified by lastModifiedState

    val scope = rememberCoroutineScope()

    // Runs once per entry into composition. The helper launches on the section's remembered scope
    // rather than the effect's own scope, so the load is cancelled only when the section leaves
    // composition.
    LaunchedEffect(Unit) {
        SettingsDatabasePage.refreshDatabaseInfo(scope, dbPathState, dbFolderPathState, lastModifiedState)
    }
    // In the compact chrome the change-location action is passed as null.
    val compact = ShellChromeLocals.chromeLocal.current == ShellChrome.Compact
    TangleSection(title = "Library data", showDivider = false) {
        // Tapping the path reveals the database file and does nothing while dbPath is blank. The
        // open-folder action is offered only when the launcher can open folders and the folder
        // exists. That check runs again on every recomposition.
        SettingsDatabaseInfoCard(
            pathTitle = "Location",
            pathLabel = dbFolderPath.ifBlank { "—" },
            onPathClick = {
                if (dbPath.isNotBlank()) BrowserLauncher.revealFile(dbPath)
            },
            detailTitle = "Last updated",
            detailText = lastModified ?: "—",
            onOpenFolder = if (BrowserLauncher.canOpen() && BrowserLauncher.folderExists(dbFolderPath)) {
                {
                    if (dbFolderPath.isNotBlank()) BrowserLauncher.openFolder(dbFolderPath)
                }
            } else null,
            onChangeLocation = if (compact) null else LibraryLocationChanger(
                scope, onValidDatabase, onInvalidDatabase, dbFolderPathState, dbPathState, lastModifiedState,
            )
        )
    }
}

// MARK: - Section: Local backups

@Composable
private fun SettingsDatabaseBackupsSection(
    repository: PreferencesRepository,
    backupCount: Int
) {
    // This section keeps its own copy of the database folder, separate from the library section's
    // copy, and fills it through refreshBackupInfo.
    val dbFolderPathState = remember { mutableStateOf("") }
    val dbFolderPath by dbFolderPathState
    val backupFolderState = remember { mutableStateOf<String?>(null) }
    val backupFolder by backupFolderState
    val lastBackupState = remember { mutableStateOf<String?>(null) }
    val lastBackup by lastBackupState

    val scope = rememberCoroutineScope()

    // Keyed on backupCount, so it runs on first composition and again after each manual backup.
    LaunchedEffect(backupCount) {
        SettingsDatabasePage.refreshBackupInfo(scope, repository, dbFolderPathState, backupFolderState, lastBackupState)
    }
    // Recomputed only when the database folder or the stored custom folder changes. A null custom
    // folder lets the resolver choose the default location.
    val location = remember(dbFolderPath, backupFolder) {
        DatabasePathResolver.resolve(dbFolderPath, backupFolder)
    }
    // The default folder under the database location is shown symbolically.
    val shownLocation = remember(dbFolderPath, location) {
        // A blank database folder skips the symbolic label, so the raw location is shown instead,
        // or "—" when that is blank too.
        if (dbFolderPath.isNotBlank() && DatabasePathResolver.isSame(dbFolderPath, location)) {
            "[Database location]/backups"
        } else {
            location
        }
    }

    val compact = ShellChromeLocals.chromeLocal.current == ShellChrome.Compact
    TangleSection(title = "Local backups") {
        // The path click and the open-folder action both open the same resolved location.
        // Open-folder is offered only while folderExists reports that location.
        SettingsDatabaseInfoCard(
            pathTitle = "Location",
            pathLabel = shownLocation.ifBlank { "—" },
            onPathClick = {
                if (location.isNotBlank()) BrowserLauncher.openFolder(location)
            },
            detailTitle = "Last backup",
            detailText = lastBackup ?: "—",
            onOpenFolder = if (BrowserLauncher.folderExists(location)) {
                {
                    if (location.isNotBlank()) BrowserLauncher.openFolder(location)
                }
            } else null,
            onChangeLocation = if (compact) null else BackupsLocationChanger(
                scope, location, repository, dbFolderPathState, backupFolderState, lastBackupState,
            )
        )
    }
}

// MARK: - Section: Create backups (mode selector + Create backup now)

@Composable
private fun SettingsDatabaseCreateBackupsSection(
    controller: StorageSettingsController,
    repository: PreferencesRepository,
    backupService: BackupService,
    feedbackSink: FeedbackSink,
    onBackupDone: () -> Unit
) {
    // The radio group shows AFTER_SYNC until the stored mode arrives from the repository.
    var backupMode by remember { mutableStateOf(PreferencesRepository.AutoBackupMode.AFTER_SYNC) }
    val creatingBackupState = remember { mutableStateOf(false) }
    var creatingBackup by creatingBackupState
    val scope = rememberCoroutineScope()
    // Reads the stored mode once per entry into composition and replaces the placeholder default.
    LaunchedEffect(Unit) {
        backupMode = repository.autoBackupMode()
    }
    TangleSection(title = "Create backups") {
        Column(modifier = Modifier.fillMaxWidth()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space16),
                modifier = Modifier.fillMaxWidth()
            ) {
                TangleText(
                    text = "Backup automatically:",
                    style = TangleDesignSystem.typography.body,
                    color = DesignColors.DarkTheme.DarkPrimary.tone4
                )
                // Radio-group selection is set-then-commit: the UI updates locally and the
                // mode is handed to the controller.
                TangleInputGroup {
                    // Each option writes the local value first, so the radio redraws at once, and
                    // then passes the same mode to the controller, which persists it.
                    TangleInputOption(
                        type = TangleInputOptionType.Radio,
                        label = "After syncing",
                        checked = backupMode == PreferencesRepository.AutoBackupMode.AFTER_SYNC,
                        onChange = {
                            backupMode = PreferencesRepository.AutoBackupMode.AFTER_SYNC
                            controller.setBackupMode(PreferencesRepository.AutoBackupMode.AFTER_SYNC)
                        },
                    )
                    TangleInputOption(
                        type = TangleInputOptionType.Radio,
                        label = "When closing the app",
                        checked = backupMode == PreferencesRepository.AutoBackupMode.ON_CLOSE,
                        onChange = {
                            backupMode = PreferencesRepository.AutoBackupMode.ON_CLOSE
                            controller.setBackupMode(PreferencesRepository.AutoBackupMode.ON_CLOSE)
                        },
                    )
                    TangleInputOption(
                        type = TangleInputOptionType.Radio,
                        label = "Never",
                        checked = backupMode == PreferencesRepository.AutoBackupMode.NEVER,
                        onChange = {
                            backupMode = PreferencesRepository.AutoBackupMode.NEVER
                            controller.setBackupMode(PreferencesRepository.AutoBackupMode.NEVER)
                        },
                    )
                }
            }
            // The label and the enabled state both come from creatingBackup. The onClick check
            // also drops a tap that arrives before the disabled button recomposes.
            TangleButton(
                label = if (creatingBackup) "Creating backup..." else "Create backup now",
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Filled,
                tone = TangleButtonTone.Neutral,
                icon = AppIcons.floppyDisk,
                trailingIcon = null,
                enabled = !creatingBackup,
                modifier = Modifier.padding(top = TangleDesignSystem.spacing.space24),
                onClick = {
                    if (!creatingBackup) {
                        creatingBackup = true
                        // The creator clears the flag once the backup is written or has failed;
                        // onBackupDone bumps the counter that re-keys the LaunchedEffect in the
                        // backups section, so "Last backup" reloads after the new file exists.
                        scope.launch {
                            // A new BackupCreator is built for each click. It receives the state
                            // holder, not the delegated value, so it can clear the flag, and it
                            // runs in the launched coroutine's scope.
                            BackupCreator(backupService, creatingBackupState, onBackupDone, feedbackSink).createBackup(this)
                        }
                    }
                }
            )
        }
    }
}

// MARK: - Section: Restore

@Composable
private fun SettingsDatabaseRestoreSection(
    onRestoreLocal: () -> Unit,
    onRestoreFromFile: () -> Unit
) {
    val spacing = TangleDesignSystem.spacing
    TangleSection(title = "Restore") {
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing.space16),
            modifier = Modifier.fillMaxWidth()
        ) {
            TangleText(
                text = "Restore your library from a previous backup or another Tangle database.",
                style = TangleDesignSystem.typography.body,
                color = DesignColors.DarkTheme.DarkPrimary.tone4
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing.space12)
            ) {
                // Both buttons invoke the page's callbacks directly, with no confirmation or state
                // of their own.
                TangleButton(
                    label = "Restore from file",
                    onClick = onRestoreFromFile,
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    icon = AppIcons.folder,
                    trailingIcon = null
                )
                TangleButton(
                    label = "Restore local backup",
                    onClick = onRestoreLocal,
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Filled,
                    tone = TangleButtonTone.Neutral,
                    icon = AppIcons.arrowCounterClockwise,
                    trailingIcon = null
                )
            }
        }
    }
}

// MARK: - Section: Bandcamp audio cache
//
// Hidden entirely when the controller reports no audio cache.

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SettingsDatabaseBandcampAudioSection(controller: StorageSettingsController) {
    // Checked on every composition. When it is false, the section returns before creating any
    // state or collecting any flows.
    if (!controller.isAudioCacheEnabled()) return
    val spacing = TangleDesignSystem.spacing
    // The text flows start from the given placeholders ("—", false, ""), which show until the
    // controller emits. The two flows collected without an initial value are StateFlows and start
    // from their current value.
    val spaceUsed by controller.cacheSizeText.collectAsState("—")
    val hasSavedAudio by controller.hasSavedAudio.collectAsState(false)
    val cacheEnabled by controller.cacheEnabledState.collectAsState()
    val cacheLimit by controller.cacheLimitState.collectAsState()
    val cacheLimitLabel by controller.cacheLimitText.collectAsState("")
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    val scope = rememberCoroutineScope()
    // Runs the controller's purge once each time this section enters composition.
    LaunchedEffect(Unit) { controller.purgeAudioCache() }
    TangleSection(title = "Bandcamp audio") {
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing.space16),
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacing.space16),
                modifier = Modifier.fillMaxWidth()
            ) {
                TangleText(
                    text = if (cacheEnabled)
                        "Bandcamp tracks you play are saved on this device, so they don't need to download again. Up to $cacheLimitLabel is kept, and the least recently played tracks are removed first."
                    else
                        "Bandcamp tracks stream each time you play them. Turn this on to save them on this device.",
                    style = TangleDesignSystem.typography.body,
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                    modifier = Modifier.weight(1f)
                )
                // The switch keeps no local state. It moves only after the controller updates
                // cacheEnabledState, because checked follows that flow.
                TangleSwitch(
                    checked = cacheEnabled,
                    onCheckedChange = { enabled ->
                        scope.launch { controller.setAudioCacheEnabled(enabled) }
                    }
                )
            }
            if (cacheEnabled) {
                Column(verticalArrangement = Arrangement.spacedBy(spacing.space8)) {
                    TangleText(
                        text = "Keep up to:",
                        style = TangleDesignSystem.typography.body,
                        color = DesignColors.DarkTheme.DarkPrimary.tone4
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                        verticalArrangement = Arrangement.spacedBy(spacing.space8)
                    ) {
                        // The chip options are computed from the current limit. Exactly the chip
                        // equal to cacheLimit is selected, and tapping it does nothing.
                        for (limit in controller.getCacheLimitOptions(cacheLimit)) {
                            TangleChip(
                                label = controller.formatBytes(limit),
                                selected = limit == cacheLimit,
                                onClick = {
                                    if (limit != cacheLimit) {
                                        scope.launch { controller.setAudioCacheLimit(limit) }
                                    }
                                },
                                showClose = false
                            )
                        }
                    }
                }
            }
            TangleText(
                text = "Space used: $spaceUsed",
                style = TangleDesignSystem.typography.body,
                color = DesignColors.DarkTheme.DarkPrimary.tone4
            )
            // Enabled only while the controller reports saved audio and no delete is running.
            TangleButton(
                label = if (deleting) "Deleting..." else "Delete saved audio",
                onClick = {
                    if (!deleting) {
                        // Set before launching, as with the backup button, to drop double taps; the
                        // runner clears it however clearAudioCache ends.
                        deleting = true
                        scope.launch {
                            // A new runner is built for each delete and gets the holder so that it
                            // can clear the flag.
                            LoadingFlagRunner(controller, deletingState).runWithLoadingFlag(this)
                        }
                    }
                },
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                icon = AppIcons.trash,
                trailingIcon = null,
                enabled = hasSavedAudio && !deleting
            )
        }
    }
}

// MARK: - Section: Delete

@Composable
private fun SettingsDatabaseDeleteSection(onDelete: () -> Unit) {
    val spacing = TangleDesignSystem.spacing
    TangleSection(title = "Delete data") {
        Column(verticalArrangement = Arrangement.spacedBy(spacing.space16), modifier = Modifier.fillMaxWidth()) {
            TangleText(
                text = "Permanently delete your Tangle database and all locally stored data.",
                style = TangleDesignSystem.typography.body,
                color = DesignColors.DarkTheme.DarkPrimary.tone4
            )
            // Uses the destructive tone and forwards straight to onDelete. This section asks for
            // no confirmation itself.
            TangleButton(
                label = "Delete all Tangle data",
                onClick = onDelete,
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Filled,
                tone = TangleButtonTone.Destructive,
                icon = AppIcons.trash,
                trailingIcon = null
            )
        }
    }
}

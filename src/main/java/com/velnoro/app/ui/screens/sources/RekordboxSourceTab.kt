/*
 * Renders the Rekordbox settings tab. It gathers the view model's UI state, the optional Deck
 * connection state and local backup state into one RekordboxSourceTabState and one set of action
 * callbacks for SettingsRekordboxSourceTabContent. Backups are listed through
 * RekordboxBackupService, and the newest one is chosen for display and restore. Bumping
 * backupListVersion makes that listing run again. Create and restore run in the composition's
 * coroutine scope and report failures to FeedbackSink with a Retry action. The local dialog flags
 * are copied into the shared LocalSourceDialogRequests holder and cleared when the tab leaves
 * composition.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.navigator.tab.Tab
import cafe.adriel.voyager.navigator.tab.TabOptions
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.SourceDeviceSupport
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.isSupported
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.platform.rekordbox.Deck
import com.velnoro.p3.platform.rekordbox.RekordboxBackup
import com.velnoro.p3.platform.rekordbox.RekordboxBackupService
import com.velnoro.app.ui.shell.settings.LocalSourceDialogRequests
import com.velnoro.app.ui.shell.settings.RekordboxSourceTabState
import com.velnoro.app.ui.shell.settings.SettingsRekordboxLiveWriteActions
import com.velnoro.app.ui.shell.settings.SettingsRekordboxRestoreBackupDialog
import com.velnoro.app.ui.shell.settings.SettingsRekordboxSourceTabActions
import com.velnoro.app.ui.shell.settings.SettingsRekordboxSourceTabContent
import com.velnoro.app.ui.shell.settings.formatCreatedLabel
import kotlinx.coroutines.launch
import org.koin.compose.currentKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RekordboxSourceTab(
    private val onOpenBackupModal: () -> Unit,
) : Tab, KoinComponent {
    /**
     * Resolved lazily through the KoinComponent global context, while the services in Content come
     * from currentKoinScope.
     */
    private val viewModel: RekordboxSourceViewModel by inject()

    override val options: TabOptions
        @Composable
        get() {
            return TabOptions(index = 2u, title = "Rekordbox")
        }

    @OptIn(KoinInternalApi::class)
    @Composable
    override fun Content() {
        val uiState by viewModel.state.collectAsState()
        val scope = currentKoinScope()
        // Each service is looked up once per Koin scope instance, not on every recomposition.
        val rekordboxBackupService = remember(scope) { scope.get<RekordboxBackupService>() }
        val preferencesRepository = remember(scope) { scope.get<PreferencesRepository>() }
        val feedbackSink = remember(scope) { scope.get<FeedbackSink>() }
        val coroutineScope = rememberCoroutineScope()
        // Only a trigger: any increment reruns the listing effect below, so selectedBackup picks
        // up a newly written or restored backup.
        var backupListVersion by remember { mutableIntStateOf(0) }
        var selectedBackup by remember { mutableStateOf<RekordboxBackup?>(null) }
        var backupBusy by remember { mutableStateOf(false) }
        var dialogOpen by remember { mutableStateOf(false) }
        var restoreDialogOpen by remember { mutableStateOf(false) }
        val rekordboxSupported =
            SourceType.rekordbox.isSupported() == SourceDeviceSupport.Supported
        val koin = getKoin()
        // getOrNull gives null when the root scope has no Deck. The live-write actions and the
        // initial load are then skipped.
        val connection = remember(koin) { koin.scopeRegistry.rootScope.getOrNull<Deck>() }
        val connectionValues = connection?.connectionState?.collectAsState()?.value
        val connectionEnabled =
            connectionValues?.isEnabled

        LaunchedEffect(connection, connectionEnabled, rekordboxSupported) {
            // load runs only when Rekordbox is supported, a Deck exists and no connection state
            // has been collected yet. Once state arrives, connectionEnabled changes, the effect
            // restarts and then returns here.
            if (!rekordboxSupported || connection == null || connectionValues != null) return@LaunchedEffect
            connection.load()
        }

        LaunchedEffect(backupListVersion, rekordboxSupported) {
            if (!rekordboxSupported) return@LaunchedEffect
            val backups = rekordboxBackupService.listBackups()
            // The newest backup by createdAtMillis wins; for backups at 100 and 250 the one at 250
            // is chosen. An empty list gives null, which clears the label and keeps the restore
            // dialog hidden.
            selectedBackup = backups.maxByOrNull { it.createdAtMillis }
        }

        // Keeps a single backup: existing ones are removed after the new one is written.
        suspend fun createBackup() {
            val libraryPath = preferencesRepository.rekordboxLibraryPath
            // A blank library path returns silently: no busy flag and no feedback message.
            if (libraryPath.isBlank()) return
            backupBusy = true
            // If the new write throws, the old backups are kept; the failure message offers
            // Retry, which runs the whole create-and-delete sequence again.
            val result = runCatching {
                // Listed before the write so the new backup is not among those deleted. With
                // existing A and B, the result is only the new C. An exception from any delete
                // also lands in onFailure after C has been written.
                val existingBackups = rekordboxBackupService.listBackups()
                rekordboxBackupService.createBackup(libraryPath)
                existingBackups.forEach { existing ->
                    rekordboxBackupService.deleteBackup(existing)
                }
            }
            // Cleared before either message is emitted, whether the block succeeded or threw.
            backupBusy = false
            result.onSuccess {
                backupListVersion++
                feedbackSink.emit(
                    FeedbackMessage(
                        id = "rekordbox-backup-created",
                        text = "Rekordbox backup created",
                        sticky = false,
                        autoDismiss = true,
                        intent = FeedbackIntent.Success,
                    ),
                )
            }.onFailure {
                // Sticky error that stays until acted on. Retry launches a fresh createBackup in
                // the same composition scope.
                feedbackSink.emit(
                    FeedbackMessage(
                        id = "rekordbox-backup-create-failed",
                        text = "Couldn’t create Rekordbox backup",
                        sticky = true,
                        actionLabel = "Retry",
                        onAction = { coroutineScope.launch { createBackup() } },
                        autoDismiss = false,
                        intent = FeedbackIntent.Error,
                        source = "rekordbox",
                        errorCode = "backup_failed",
                    ),
                )
            }
        }

        // Declared before assignment so showRestoreFailed's Retry lambda can refer to it. It is
        // assigned below on every composition before any callback can run.
        lateinit var restoreBackup: suspend (RekordboxBackup) -> Unit

        fun showRestoreFailed(backup: RekordboxBackup) {
            feedbackSink.emit(
                FeedbackMessage(
                    id = "rekordbox-backup-restore-failed",
                    text = "Couldn’t restore Rekordbox backup",
                    sticky = true,
                    actionLabel = "Retry",
                    onAction = { coroutineScope.launch { restoreBackup(backup) } },
                    autoDismiss = false,
                    intent = FeedbackIntent.Error,
                    source = "rekordbox",
                    errorCode = "restore_failed",
                ),
            )
        }

        // dialogOpen marks a restore in progress: it drives the dialog's spinner and blocks
        // dismissal. On success the listing reruns and the dialog closes. On failure the dialog
        // stays open and the error offers Retry with the same backup. The flag is reset in both
        // cases.
        restoreBackup = { backup ->
            dialogOpen = true
            runCatching {
                // The library path is read at call time, so a path changed after the dialog opened
                // is the one restored into.
                rekordboxBackupService.restoreBackup(backup, preferencesRepository.rekordboxLibraryPath)
            }.onSuccess {
                backupListVersion++
                restoreDialogOpen = false
            }.onFailure {
                showRestoreFailed(backup)
            }
            dialogOpen = false
        }

        val tabCallbacks = LocalSourceDialogRequests.current
        // Copies both flags into the shared holder whenever either changes, so UI outside this tab
        // sees the current values.
        LaunchedEffect(restoreDialogOpen, dialogOpen) {
            tabCallbacks.restoreDialogOpen.value = restoreDialogOpen
            tabCallbacks.backupDialogOpen.value = dialogOpen
        }
        // Resets the shared flags when the tab leaves composition, so they do not stay true after
        // the tab is gone.
        DisposableEffect(tabCallbacks) {
            onDispose {
                tabCallbacks.restoreDialogOpen.value = false
                tabCallbacks.backupDialogOpen.value = false
            }
        }

        // Null when no backup exists; the content then has no backup name to show.
        val backupLabel = selectedBackup?.let { formatCreatedLabel(it.createdAtMillis) }
        val tabState = RekordboxSourceTabState(
            source = uiState.sourceInstance,
            isConnected = uiState.isSourceUsable,
            libraryPath = uiState.libraryPathOrDefault,
            isLibraryPlaceholder = uiState.isLibraryPathMissing,
            libraryPathError = uiState.libraryPathErrorText,
            lists = uiState.playlistTags,
            extraLists = uiState.collectionTags,
            isLoading = uiState.isLoadingTags,
            syncSnapshot = uiState.fileSyncState,
            lastSync = uiState.platformSyncState,
            syncState = uiState.syncState,
            isBusy = uiState.isSyncInProgress,
            backupName = backupLabel,
            backupFlag = backupBusy,
            deckStatus = connectionValues,
        )
        val tabActions = SettingsRekordboxSourceTabActions(
            onPickLibraryPath = { viewModel.selectLibraryFolder() },
            // The view model's members do these jobs under other names: syncOrConnect connects (or
            // syncs a connected library), refreshPlatformSources turns the Rekordbox sources off and
            // keeps their data, disconnectRekordbox removes the source with its data.
            onSyncNow = { viewModel.syncOrConnect() },
            onReconnect = { viewModel.syncOrConnect() },
            onDisconnect = { viewModel.refreshPlatformSources() },
            onDeleteData = { viewModel.disconnectRekordbox() },
            onCreateBackup = { coroutineScope.launch { createBackup() } },
            onUpdateBackup = { coroutineScope.launch { createBackup() } },
            onRestoreBackup = { restoreDialogOpen = true },
            liveWrite = connection?.let { conn ->
                SettingsRekordboxLiveWriteActions(
                    onRunChecks = { coroutineScope.launch { conn.load() } },
                    onToggle = conn::toggle,
                    onStartWriteTest = { coroutineScope.launch { conn.prepare() } },
                    onFinishWriteTest = { enabled -> coroutineScope.launch { conn.enable(enabled) } },
                )
            },
        )

        SettingsRekordboxSourceTabContent(
            state = tabState,
            actions = tabActions,
        )

        // Copied into a local val so the null check smart-casts; the delegated var could not be
        // smart-cast.
        val selected = selectedBackup
        if (restoreDialogOpen && selected != null) {
            SettingsRekordboxRestoreBackupDialog(
                backupName = formatCreatedLabel(selected.createdAtMillis),
                onRestore = {
                    coroutineScope.launch {
                        restoreBackup(selected)
                    }
                },
                onDismiss = { if (!dialogOpen) restoreDialogOpen = false },
                isLoading = dialogOpen,
            )
        }
    }
}

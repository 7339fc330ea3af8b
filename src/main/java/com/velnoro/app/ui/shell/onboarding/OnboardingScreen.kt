package com.velnoro.app.ui.shell.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.app.ui.screens.sources.musicservers.MusicServerConnectDialogs
import com.velnoro.app.ui.screens.sources.musicservers.MusicServersViewModel
import com.velnoro.p3.data.file.pickFolder
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.onboarding.OnboardingController
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.platform.itunes.ITunesLibraryAccess
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.AppText
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.shell.auth.RegistrationDialog
import com.velnoro.p3.ui.shell.onboarding.ConnectCurrentSourceAction
import com.velnoro.p3.ui.shell.onboarding.ContinueCurrentSourceAction
import com.velnoro.p3.ui.shell.onboarding.GoBackAction
import com.velnoro.p3.ui.shell.onboarding.RestoreCheckAction
import com.velnoro.p3.ui.shell.onboarding.RetryCloudRestoreAction
import com.velnoro.p3.ui.shell.onboarding.RetrySourceAction
import com.velnoro.p3.ui.shell.onboarding.StartConnectingAction
import com.velnoro.p3.ui.shell.onboarding.UnlockTangleLoginAction
import com.velnoro.p3.ui.shell.onboarding.FolderImportAction
import com.velnoro.p3.ui.shell.onboarding.LibraryLaunchAction
import com.velnoro.p3.ui.shell.onboarding.SourceRowAlphaProvider
import com.velnoro.p3.ui.shell.onboarding.counter.OnboardingTrackCountCard
import com.velnoro.p3.ui.shell.sourcecontract.BandcampSourceAction
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The first run's onboarding, which App shows while [OnboardingController] says it is required:
 * the pages of [OnboardingViewModel2], built once. Welcome offers the source choices; each chosen
 * source is then connected on its own page (folders are added there and become folder sources,
 * which sync); the last page counts the tracks coming in (the track counter over their covers) and opens the Library. Skip on the first
 * page opens the Library at once. Either way the controller remembers that onboarding is done.
 */
@Composable
internal fun OnboardingScreen(controller: OnboardingController, viewModel: OnboardingViewModel2) {
    val scope = rememberCoroutineScope()
    val state by viewModel.state.collectAsState()
    val chosen = state.sources.filter { it.id in state.selected }
    val current = chosen.getOrNull(state.currentSourceIndex)
    val picking = remember { mutableStateOf(false) }
    val addFolders = FolderImportAction(viewModel::addFileFolders, picking)
    val spotlight = rememberOnboardingSourceSpotlight(enabled = true)
    // The welcome's rows fade in one after another (the cold open), the library opens once.
    val entrance = rememberOnboardingColdOpen(rowCount = (state.sources.size + 2) / 3)
    val launching = remember { mutableStateOf(false) }
    val itunesLibrary = koinInject<ITunesLibraryAccess>()
    // Log in: the program's sign-in to the user's Tangle account; once a session is active, the
    // account's cloud library is looked for and imported (only a supporter's cloud library syncs).
    val auth = remember { viewModel.authSessionFor(scope) }
    val session by koinInject<AuthSession>().state.collectAsState()
    LaunchedEffect(session) {
        val active = session as? AuthState.ActiveSession ?: return@LaunchedEffect
        if (state.accountSession == AccountState.SignedOut) {
            viewModel.completeSignIn(active.displayName ?: active.username ?: active.email.orEmpty(), active.email, active.avatarUrl)
        }
    }
    if (state.showLogin && auth != null && session !is AuthState.ActiveSession) RegistrationDialog(auth, onDismiss = { auth.dismiss() })
    val restoring = remember { mutableStateOf(false) }
    if (restoring.value) OnboardingRestoreDialog(viewModel) { restoring.value = false }
    val importFinished = state.sourceStatuses.values.none { it is PreviewSourceStatus.Importing || it is PreviewSourceStatus.ImportingWithProgress }
    val (title, subtitle) = when (state.stage) {
        PreviewStage.Welcome -> "Welcome" to "Choose where your music is. Each source you pick is connected next, one at a time."
        PreviewStage.Connecting -> (current?.title ?: "") to "Step ${state.currentSourceIndex + 1} of ${chosen.size}"
        PreviewStage.Supporter, PreviewStage.Completion -> buildOnboardingState(
            importFinished = importFinished,
            activeImportAwaitingMetadata = false,
            sources = state.sourceStatuses.values,
            availableRemoteTrackCount = state.tracksSoFar,
        ).let { it.title to it.subtitle }
    }
    OnboardingPageScaffold(
        state = rememberScrollState(),
        modifier = Modifier.padding(horizontal = SpacingScale.space24),
        header = {
            Column(Modifier.padding(SpacingScale.space24), verticalArrangement = Arrangement.spacedBy(SpacingScale.space8)) {
                AppText(title, style = TangleDesignSystem.typography.uiXxlSemiBold)
                AppText(subtitle)
            }
        },
        footer = {
            val button = { label: String, tag: String, secondary: Boolean, onClick: () -> Unit ->
                OnboardingFooterButton(
                    label, onClick,
                    appearance = if (secondary) TangleButtonAppearance.Tonal else TangleButtonAppearance.Filled,
                    tone = if (secondary) TangleButtonTone.Neutral else TangleButtonTone.Brand,
                    testTag = "ui-shell:onboarding:$tag",
                )
            }
            // The account signed in here (its cloud library imports beside the sources) shows as
            // the sidebar's account chip.
            val account = (state.accountSession as? AccountState.SignedIn)?.let { OnboardingAccountChipUi(it.displayName, it.email, it.avatarUrl) }
            val footer = when (state.stage) {
                PreviewStage.Welcome -> OnboardingFooterUiModel(
                    back = button("Restore from a backup", "restore", true) { restoring.value = true },
                    extraSecondaryAccount = account,
                    extraSecondary = if (account == null && auth != null) button("Log in", "log-in", true) {
                        UnlockTangleLoginAction(viewModel)()
                        auth.open(false)
                    } else null,
                    secondary = button("Skip", "skip", true, controller::complete),
                    primary = button("Continue", "continue", false, StartConnectingAction(viewModel)).copy(enabled = chosen.isNotEmpty()),
                )
                PreviewStage.Connecting -> {
                    val status = current?.let { state.sourceStatuses[it.id] }
                    val connected = status is PreviewSourceStatus.Synced || status is PreviewSourceStatus.NeedsContinue ||
                        current?.id == SourceId.Files && state.sourceSetup[SourceId.Files]?.fileFolders.orEmpty().isNotEmpty()
                    OnboardingFooterUiModel(
                        back = button("Back", "back", true, GoBackAction(viewModel)),
                        extraSecondary = when (current?.id) {
                            SourceId.Files -> button("Add folder", "add-folder", true) {
                                picking.value = true
                                scope.launch { addFolders(this) }
                            }.copy(loading = picking.value)
                            // iTunes' library file where it isn't where iTunes keeps it, by the iTunes page's picker.
                            SourceId.ITunes -> button("Choose file", "choose-file", true) {
                                scope.launch { if (itunesLibrary.libraryPath() != null) viewModel.connectCurrentSource() }
                            }
                            // Rekordbox's library folder, by the folder picker the folder sources use.
                            SourceId.Rekordbox -> button("Choose folder", "choose-folder", true) {
                                scope.launch {
                                    val folder = runCatching { pickFolder(PreferencesRepository.defaultRekordboxPath()) }.getOrDefault("")
                                    if (folder.isNotBlank()) {
                                        viewModel.updateRekordboxPath(folder)
                                        viewModel.connectCurrentSource()
                                    }
                                }
                            }
                            else -> null
                        },
                        secondary = button("Skip this source", "skip-source", true, viewModel::skipCurrentSource),
                        primary = if (connected) {
                            button("Continue", "continue", false, ContinueCurrentSourceAction(viewModel))
                        } else {
                            button("Connect", "connect", false, ConnectCurrentSourceAction(viewModel)).copy(enabled = current?.id != SourceId.Files)
                        },
                    )
                }
                PreviewStage.Supporter, PreviewStage.Completion -> OnboardingFooterUiModel(
                    extraSecondaryAccount = account,
                    primary = button("Open the library", "finish", false, LibraryLaunchAction(controller::complete, launching)),
                )
            }
            OnboardingFooter(footer)
        },
        content = {
            Column(Modifier.fillMaxWidth().testTag("ui-shell:onboarding"), verticalArrangement = Arrangement.spacedBy(SpacingScale.space8)) {
                when (state.stage) {
                    PreviewStage.Welcome -> OnboardingSourceChoices(
                        sources = state.sources,
                        selectedIds = state.selected,
                        columnCount = 3,
                        alphaForRow = SourceRowAlphaProvider(entrance),
                        onSelect = viewModel::toggleSource,
                        onUnavailable = {},
                        spotlight = spotlight,
                    )
                    PreviewStage.Connecting -> if (current != null) {
                        // The source's row once its connect has begun (the row reads a Pending source as Skipped).
                        state.sourceStatuses[current.id]?.takeIf { it != PreviewSourceStatus.Pending }?.let { OnboardingSourceRow(current, it, RetrySourceAction(viewModel)) }
                        // Bandcamp connects a public profile by its username.
                        val setup = state.sourceSetup[current.id]
                        if (current.id == SourceId.Bandcamp) BandcampSourceAction(
                            setup?.bandcampUsername.orEmpty(), setup?.bandcampError, setup?.bandcampUsername.orEmpty().isNotBlank(),
                            state.sourceStatuses[current.id] is PreviewSourceStatus.Connecting, null, true,
                            viewModel::updateBandcampUsername, viewModel::connectCurrentSource,
                        )
                        setup?.rekordboxError?.let { AppText(it) }
                        // The music servers' step: the sources' connect dialogs, which its Connect opens.
                        if (current.id == SourceId.OpenSubsonic) {
                            OnboardingMusicServerIntro()
                            val musicServers = koinInject<MusicServersViewModel>()
                            val servers by musicServers.uiState.collectAsState()
                            servers.servers.forEach { AppText(it.source.host) }
                            MusicServerConnectDialogs(musicServers, servers) {}
                        }
                        state.sourceSetup[current.id]?.fileFolders.orEmpty().forEach { folder ->
                            val status = if (folder.sourceInstanceId == null) PreviewSourceStatus.Importing else PreviewSourceStatus.Synced
                            OnboardingSourceRow(PreviewSource(SourceId.Files, folder.name, folder.path, current.kind, true, null), status) {
                                viewModel.removeFileFolder(folder.id)
                            }
                        }
                    }
                    PreviewStage.Supporter, PreviewStage.Completion -> {
                        OnboardingTrackCountCard(count = state.tracksSoFar, inLibrary = importFinished, items = state.artwork)
                        // A signed-in account's cloud library imports beside the sources.
                        state.cloudImport?.let { OnboardingCloudImportRow(it, RetryCloudRestoreAction(viewModel)) }
                        chosen.forEach { source ->
                            OnboardingSourceRow(source, state.sourceStatuses[source.id] ?: PreviewSourceStatus.Pending, RetrySourceAction(viewModel))
                        }
                    }
                }
            }
        },
    )
}

/**
 * Restore from a backup: the backup's location, checked and restored through the view model
 * ([RestoreCheckAction]); a backup that can't be restored says why.
 */
@Composable
private fun OnboardingRestoreDialog(viewModel: OnboardingViewModel2, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val input = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val dialog = remember { mutableStateOf<RestoreDialogState>(RestoreDialogState.Confirmation) }
    TangleDialog(
        header = TangleDialogHeader(title = "Restore from a backup", showDismissControl = true),
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Restore",
            onPrimary = {
                loading.value = true
                scope.launch { RestoreCheckAction(true, viewModel, input, loading, dialog)(this) }
            },
            primaryEnabled = input.value.isNotBlank(),
            primaryLoading = loading.value,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
            primaryModifier = Modifier.testTag("ui-shell:onboarding:restore-submit"),
        ),
        onDismissRequest = onDismiss,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(SpacingScale.space8), modifier = Modifier.fillMaxWidth()) {
            TangleInputText(
                value = input.value,
                onValueChange = { input.value = it },
                onClear = { input.value = "" },
                label = "Backup",
                placeholder = "The backup's file",
                leadingText = TangleLeadingText.DefaultMedium,
                modifier = Modifier.testTag("ui-shell:onboarding:restore-input"),
                focusRequester = null,
                isError = dialog.value is RestoreDialogState.Error,
                enabled = !loading.value,
            )
            when (val state = dialog.value) {
                is RestoreDialogState.Error -> AppText(restoreErrorMessage(state.kind))
                RestoreDialogState.RestartFailed -> AppText("The backup is restored. Start Tangle again to open it.")
                RestoreDialogState.Confirmation -> AppText("Your library is replaced by the backup's.")
            }
        }
    }
}

private fun restoreErrorMessage(kind: RestoreErrorKind): String = when (kind) {
    RestoreErrorKind.WrongFileType -> "That file isn't a Tangle backup."
    RestoreErrorKind.InvalidBackup -> "The backup is damaged."
    RestoreErrorKind.FileCannotBeRead -> "The backup can't be read."
    RestoreErrorKind.IncompatibleBackup -> "The backup is from a version of Tangle this one can't read."
    RestoreErrorKind.RestoreFailed -> "The backup couldn't be restored."
}

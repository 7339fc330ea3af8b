package com.velnoro.app.ui.shell.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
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
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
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
            Row(Modifier.fillMaxWidth().padding(SpacingScale.space24), horizontalArrangement = Arrangement.spacedBy(SpacingScale.space12)) {
                when (state.stage) {
                    PreviewStage.Welcome -> {
                        OnboardingButton("Skip", "skip", secondary = true, onClick = controller::complete)
                        OnboardingButton("Continue", "continue", enabled = chosen.isNotEmpty(), onClick = viewModel::startConnecting)
                    }
                    PreviewStage.Connecting -> {
                        OnboardingButton("Back", "back", secondary = true, onClick = viewModel::goBack)
                        OnboardingButton("Skip this source", "skip-source", secondary = true, onClick = viewModel::skipCurrentSource)
                        if (current?.id == SourceId.Files) {
                            OnboardingButton("Add folder", "add-folder", secondary = true, loading = picking.value) {
                                picking.value = true
                                scope.launch { addFolders(this) }
                            }
                        }
                        // iTunes' library file where it isn't where iTunes keeps it, by the iTunes page's picker.
                        if (current?.id == SourceId.ITunes) {
                            OnboardingButton("Choose file", "choose-file", secondary = true) {
                                scope.launch { if (itunesLibrary.libraryPath() != null) viewModel.connectCurrentSource() }
                            }
                        }
                        // Rekordbox's library folder, by the folder picker the folder sources use.
                        if (current?.id == SourceId.Rekordbox) {
                            OnboardingButton("Choose folder", "choose-folder", secondary = true) {
                                scope.launch {
                                    val folder = runCatching { pickFolder(PreferencesRepository.defaultRekordboxPath()) }.getOrDefault("")
                                    if (folder.isNotBlank()) {
                                        viewModel.updateRekordboxPath(folder)
                                        viewModel.connectCurrentSource()
                                    }
                                }
                            }
                        }
                        val status = current?.let { state.sourceStatuses[it.id] }
                        val connected = status is PreviewSourceStatus.Synced || status is PreviewSourceStatus.NeedsContinue ||
                            current?.id == SourceId.Files && state.sourceSetup[SourceId.Files]?.fileFolders.orEmpty().isNotEmpty()
                        if (connected) {
                            OnboardingButton("Continue", "continue", onClick = viewModel::continueCurrentSource)
                        } else {
                            OnboardingButton("Connect", "connect", enabled = current?.id != SourceId.Files, onClick = viewModel::connectCurrentSource)
                        }
                    }
                    PreviewStage.Supporter, PreviewStage.Completion ->
                        OnboardingButton("Open the library", "finish", onClick = LibraryLaunchAction(controller::complete, launching))
                }
            }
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
                        OnboardingSourceRow(current, state.sourceStatuses[current.id] ?: PreviewSourceStatus.Pending, viewModel::retrySource)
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
                        state.cloudImport?.let { OnboardingCloudImportRow(it, viewModel::retryCloudRestore) }
                        chosen.forEach { source ->
                            OnboardingSourceRow(source, state.sourceStatuses[source.id] ?: PreviewSourceStatus.Pending, viewModel::retrySource)
                        }
                    }
                }
            }
        },
    )
}

@Composable
private fun OnboardingButton(
    label: String,
    tag: String,
    secondary: Boolean = false,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) = TangleButton(
    label = label,
    onClick = onClick,
    appearance = if (secondary) TangleButtonAppearance.Tonal else TangleButtonAppearance.Filled,
    tone = if (secondary) TangleButtonTone.Neutral else TangleButtonTone.Brand,
    leadingIcon = null,
    trailingIcon = null,
    enabled = enabled,
    loading = loading,
    modifier = Modifier.testTag("ui-shell:onboarding:$tag"),
)

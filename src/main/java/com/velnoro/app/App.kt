package com.velnoro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.velnoro.app.ui.screens.sources.musicservers.LocalMusicServerSourceContext
import com.velnoro.p3.ui.shell.connection.SourceConnectionPromptHost
import com.velnoro.app.ui.screens.sources.musicservers.rememberMusicServerSourceContext
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import com.velnoro.app.settings.SyncIdleMonitor
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.shell.dialogs.MergeSourceSelection
import com.velnoro.app.ui.shell.dialogs.SourceSelectionMode
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistTracksWorkArea
import com.velnoro.app.ui.screens.tracks.playlistTagOf
import com.velnoro.app.ui.shell.settings.SettingsDestination
import com.velnoro.app.ui.shell.settings.SettingsDialogHost
import com.velnoro.app.ui.shell.settings.SourceReconnectActions
import com.velnoro.app.ui.shell.settings.destinationForKind
import com.velnoro.app.ui.shell.settings.SettingsViewModel
import com.velnoro.app.ui.shell.contextbar.LibraryContextBar
import com.velnoro.app.ui.shell.contextbar.syncScope
import com.velnoro.app.ui.shell.contextbar.SecretSearchRainOverlay
import com.velnoro.app.ui.shell.contextbar.normalize
import com.velnoro.app.ui.shell.inbox.InboxWorkArea
import com.velnoro.app.ui.shell.gallery.DesignSystemGallery
import com.velnoro.app.ui.shell.library.LibraryGraphHost
import com.velnoro.app.ui.shell.sidebar.LocalSidebarEntries
import com.velnoro.app.ui.shell.sidebar.rememberSidebarEntries
import com.velnoro.app.ui.shell.library.LibraryStateHolder
import com.velnoro.app.ui.shell.library.LibraryTopCardsStateHolder
import com.velnoro.app.ui.shell.sidebar.ShellSidebarController
import com.velnoro.app.ui.shell.library.LibraryTopCardsRow
import com.velnoro.app.ui.shell.library.LibraryTracksCatalogEffects
import com.velnoro.app.ui.shell.library.LibraryTracksWorkArea
import com.velnoro.app.ui.shell.library.LibraryVisualization
import com.velnoro.ui.shell.inspector.LibraryTrackInspector
import com.velnoro.ui.shell.inspector.LibraryListInspector
import com.velnoro.p3.ui.shell.storedemo.StoreDemoDialogHost
import com.velnoro.app.ui.shell.syncresolve.ChangeReviewDialog
import com.velnoro.app.ui.shell.syncresolve.ChangeReviewOpener
import com.velnoro.app.ui.shell.syncresolve.SyncResolveScreen
import com.velnoro.app.ui.shell.syncresolve.AutoResolveMatchesDialog
import com.velnoro.app.ui.shell.syncresolve.CombineListsContextBar
import com.velnoro.app.ui.shell.syncresolve.ResolveDuplicatesCountState
import com.velnoro.app.ui.shell.syncresolve.dismissAction
import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController
import com.velnoro.app.ui.shell.syncresolve.CompactCombineListsReview
import com.velnoro.app.ui.shell.syncresolve.ReviewCallbacks
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewCallbacks
import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel
import com.velnoro.app.ui.shell.syncresolve.ResolveDuplicatesWorkArea
import com.velnoro.app.ui.shell.sidebar.SidebarScopeResolver
import com.velnoro.trackmatch.ui.shell.combine.CombinedListReviewDialog
import com.velnoro.trackmatch.ui.shell.combine.CompactTrackPickHost
import com.velnoro.dedupe.ui.screens.settings.LibrarySettingsViewModel
import com.velnoro.app.ui.shell.onboarding.OnboardingScreen
import com.velnoro.app.ui.shell.onboarding.OnboardingViewModel2
import com.velnoro.p3.ui.app.OnboardingStateHolder
import com.velnoro.p3.ui.app.StartupState
import com.velnoro.app.ui.shell.library.LocalTextInputFocusState
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.ui.app.DesktopPlayer
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Dimens
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.shell.about.AboutDialog
import com.velnoro.p3.ui.shell.about.AboutViewModel
import com.velnoro.p3.ui.shell.accountswitch.AccountSwitchDialog
import com.velnoro.p3.ui.shell.accountswitch.AccountSwitchViewModel
import com.velnoro.p3.ui.shell.feedback.TangleFeedbackHost
import com.velnoro.p3.ui.shell.guest.GuestCollectionHosts
import com.velnoro.p3.ui.shell.sharedplaylist.CompactSharedPlaylistSheetHost
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedPlaylistDialogViewModel
import com.velnoro.p3.ui.shell.workspace.ShellDestination
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.p3.ui.shell.workspace.WorkspaceState
import com.velnoro.p3.ui.shell.workspace.WorkspaceViewModel
import com.velnoro.p3.ui.testtags.TestTags
import org.koin.compose.koinInject
import com.velnoro.mobile.ui.shell.host.NoticeBus
import com.velnoro.mobile.ui.shell.host.sidebarLabel
import com.velnoro.p3.domain.sound.GraphPlaybackFlows
import com.velnoro.p3.domain.sound.PlaybackFlag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.platform.search.SearchCoordinator
import com.velnoro.p3.ui.screens.preview.PreviewViewModel
import com.velnoro.p3.ui.shell.search.SearchEverywhereOverlay
import org.koin.core.qualifier.named

private val Surface = DesignColors.ContrastTheme.ContrastPrimary
private val Accent = DesignColors.ContrastTheme.ContrastSecondary

/**
 * The shell root of the main window, drawn under the window chrome.
 *
 * It provides the design system and shows the workspace the user is in: Library; Sync & resolve,
 * with Resolve duplicates and Combine lists stacked under it; the Design System Gallery; and the
 * Settings dialog above any of them. [WorkspaceViewModel] keeps the back stack and the dialog. Each
 * workspace shows its name and purpose until its part's screen takes its place. Esc closes the
 * dialog or the search; the other shortcuts are [KeyShortcutHandler]'s (open Search everywhere,
 * focus the Library's search, undo, redo) and [SpacebarPlayPauseHandler]'s (Space plays and pauses).
 *
 * On macOS the system draws no custom chrome, so [macTitleBar] gives the title-bar area (drag and
 * double-click to maximize) and the shell puts the current workspace's name in it; elsewhere it is
 * null. [onMaximize] and [onClose] act on the window for the shell's own controls.
 */
@Composable
fun App(
    macTitleBar: (@Composable (Modifier, @Composable () -> Unit) -> Unit)?,
    onMaximize: () -> Unit,
    onClose: () -> Unit,
) {
    val workspaceViewModel = remember { WorkspaceViewModel() }
    // The About dialog opens from the macOS application menu (MainComposables registers it).
    val aboutViewModel = koinInject<AboutViewModel>()
    val aboutState by aboutViewModel.uiState.collectAsState()
    // The cloud library holds its sync while another account's library is on this device.
    val accountSwitchViewModel = koinInject<AccountSwitchViewModel>()
    val accountSwitch by accountSwitchViewModel.uiState.collectAsState()
    val syncService = koinInject<BackgroundSyncService>()
    // A sync asked for while its source is still syncing gets a notice instead.
    LaunchedEffect(syncService) { SyncingSourceWarningJob(syncService).launch(this) }
    val workspaceState = workspaceViewModel.state.collectAsState()
    val state by workspaceState
    // The Settings dialog opens at the destination the workspace asks for.
    val settingsViewModel = remember { SettingsViewModel() }
    LaunchedEffect(state.settingsNavigationRequestId) { settingsViewModel.selectWithDetail(state.pendingSettingsDestination) }
    // The shell holds focus so that its key handler sees the keys no focused control consumed.
    val shellFocus = remember { FocusRequester() }
    // The Library's track search: null while it is closed; Ctrl+F focuses it. The shell takes the
    // focus back when it closes.
    val searchText = remember { mutableStateOf<String?>(null) }
    val searchClosed = searchText.value == null
    // A new user's first run opens on the onboarding; the shell shows once it is finished.
    val startup by koinInject<OnboardingStateHolder>().state.collectAsState()
    // Each source's sync tells how it went, in the shell (the onboarding shows its own): a failure offers Retry (and a
    // folder's Edit source), a lost account Reconnect.
    if (startup == StartupState.Main) LaunchedEffect(syncService) {
        runSyncCollection(
            syncService, mutableMapOf(), mutableSetOf(),
            SourceReconnectActions { kind -> destinationForKind(kind)?.let(workspaceViewModel::openSettings) },
            { workspaceViewModel.openSettings(SettingsDestination.MusicSource.File) }, { StartSyncOfRef(syncService)(listOf(it)) },
        )
    }
    LaunchedEffect(searchClosed, startup) { if (searchClosed && startup == StartupState.Main) shellFocus.requestFocus() }
    val searchFocus = remember { FocusRequester() }
    // Search everywhere: null while it is closed; Ctrl+Shift+F opens it with the Library's search text.
    val everywhereText = remember { mutableStateOf<String?>(null) }
    // Keys and clicks count as the user's activity, which holds the computer's sleep for a while.
    val syncIdleMonitor = koinInject<SyncIdleMonitor>()
    val shortcutScope = rememberCoroutineScope()
    val shortcuts = remember(syncIdleMonitor) {
        KeyShortcutHandler(syncIdleMonitor, searchFocus, shortcutScope, workspaceState, everywhereText)
    }
    // Space plays and pauses in Library while no text field has the focus.
    val playerViewModel = koinInject<PlayerViewModel>()
    val textInputFocus = LocalTextInputFocusState.current
    val spacebar = remember(playerViewModel) { SpacebarPlayPauseHandler(textInputFocus, playerViewModel, workspaceState) }
    // The library's sound follows the file playing (its track and whether it plays).
    val playbackFlag = koinInject<PlaybackFlag>()
    val soundFlows = koinInject<GraphPlaybackFlows>()
    LaunchedEffect(playerViewModel) { DurationFlagFlow(ProgressFlow(playerViewModel.playbackState)).collect(SoundStateCollector(playbackFlag, soundFlows)) }
    val focusManager = LocalFocusManager.current

    // One box stacks the shell and what floats over it: the window hosts App in a column, where the
    // player and the notifications after the shell would get no height and sit below the window.
    TangleTheme { Box(Modifier.fillMaxSize()) {
        if (startup != StartupState.Main) {
            if (startup == StartupState.Onboarding) OnboardingScreen(koinInject(), koinInject<OnboardingViewModel2>())
            TangleFeedbackHost()
            return@TangleTheme
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Surface.tone1)
                .onPreviewKeyEvent { event ->
                    handleShellKey(event, state, workspaceViewModel, searchText) || shortcuts(event) || spacebar(event)
                }
                .pointerInput(syncIdleMonitor, TapFocusClearHandler(focusManager, shellFocus, syncIdleMonitor))
                .focusRequester(shellFocus)
                .focusable()
                .testTag("ui-shell:shell"),
        ) {
            macTitleBar?.invoke(Modifier.fillMaxWidth().height(SpacingScale.space40)) {
                ShellText(state.currentStep.label, TangleDesignSystem.typography.uiMdSemiBold, Surface.tone9)
            }
            // The sidebar's rows with their counts, for the Library's context bar; what the music servers' rows read.
            CompositionLocalProvider(
                LocalSidebarEntries provides rememberSidebarEntries(koinInject()),
                LocalMusicServerSourceContext provides rememberMusicServerSourceContext(),
            ) {
                Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    AppSidebar(state, workspaceViewModel)
                    WorkspacePane(
                        state.currentStep,
                        workspaceViewModel,
                        Modifier.weight(1f).fillMaxHeight(),
                        searchText,
                        searchFocus,
                    )
                }
            }
        }
        if (state.dialog == ShellDestination.Settings) {
            SettingsDialogHost(settingsViewModel, workspaceViewModel::dismissDialog, aboutState = aboutState)
        }
        // A host link opens Settings at the subscription and welcomes the guest to the host's collection.
        GuestCollectionHosts(workspaceViewModel::openSettings)
        AboutDialog(
            aboutState,
            koinInject(named("appVersion")),
            AboutDismissRef(aboutViewModel),
            AboutArtworkToggleRef(aboutViewModel),
        )
        accountSwitch?.let {
            AccountSwitchDialog(it, ChooseAccountSwitchRef(accountSwitchViewModel), NotNowRef(accountSwitchViewModel))
        }
        // A source connected over another account's or library's data asks whether to merge or replace it.
        SourceConnectionPromptHost(koinInject())
        // The store demo's purchase sheets, opened from the inspector's Buy actions.
        StoreDemoDialogHost()
        // The shared-playlist sheets: an invite link the program was opened with (or one pasted) opens its join sheet.
        val sharedPlaylists = koinInject<SharedPlaylistDialogViewModel>()
        sharedPlaylists.dialogState.collectAsState().value?.let { CompactSharedPlaylistSheetHost(it, sharedPlaylists, sharedPlaylists::dismissDialog) }
        // The rain falls over the shell while the Library's search reads the artworks' name.
        val query by koinInject<TrackListViewModel>().searchQuery.collectAsState()
        if (normalize(query) == "thecruz") Box(Modifier.fillMaxSize().testTag("ui-shell:secret-rain")) { SecretSearchRainOverlay() }
        everywhereText.value?.let { SearchEverywhereHost(it) { everywhereText.value = null; shellFocus.requestFocus() } }
        // The player floats over the shell while something plays.
        DesktopPlayer(playerViewModel, koinInject(), koinInject())
        // The notifications that FeedbackSink holds, over the shell and its dialogs.
        TangleFeedbackHost()
    } }
}

/**
 * Search everywhere over the shell: the services' results for the query, previewed, opened, or saved to
 * the library and put in a list from a row's add button. Esc or a click outside closes it.
 */
@Composable
private fun SearchEverywhereHost(initialQuery: String, onDismiss: () -> Unit) {
    val preview = koinInject<PreviewViewModel>()
    val search = koinInject<SearchCoordinator>()
    val tags = koinInject<TagRepository>()
    val lists by tags.getRankedTags().collectAsState(emptyList())
    // The picker's Create playlist offers the library's sources for the new list.
    val catalog by koinInject<TrackListViewModel>().tagListState.collectAsState()
    Box(Modifier.onPreviewKeyEvent { (it.type == KeyEventType.KeyDown && it.key == Key.Escape).also { esc -> if (esc) onDismiss() } }) {
        SearchEverywhereOverlay(
            initialQuery, onDismiss, preview, lists,
            isTagEnabled = { result, tag -> search.save(result).getOrNull()?.let { tags.addTagToTrack(it, null, tag).isRight() } ?: false },
            isTagVisible = { result, tag -> result.id?.toLongOrNull()?.let { tags.removeTagFromTracks(listOf(it), tag).isRight() } ?: false },
            namesProvider = { result -> result.id?.toLongOrNull()?.let { tags.getTagsForTracks(listOf(it)).getOrNull() }.orEmpty().map { it.associationKey }.toSet() },
            sourceFlow = preview.state,
            mergeSelection = MergeSourceSelection(SourceSelectionMode.Multiple, catalog.sourceInfos.map { it.source }),
        )
    }
}

/**
 * Esc closes the open dialog, else the open search. Returns whether the key was consumed.
 */
private fun handleShellKey(
    event: KeyEvent,
    state: WorkspaceState,
    workspaceViewModel: WorkspaceViewModel,
    searchText: MutableState<String?>,
): Boolean {
    if (event.type != KeyEventType.KeyDown || event.key != Key.Escape) return false
    when {
        state.dialog != null -> workspaceViewModel.dismissDialog()
        searchText.value != null -> searchText.value = null
        else -> return false
    }
    return true
}

/**
 * The current workspace: its name and purpose, the way back from a nested step, and the steps that
 * Sync & resolve opens.
 */
@Composable
private fun WorkspacePane(
    step: ShellWorkspace,
    workspaceViewModel: WorkspaceViewModel,
    modifier: Modifier,
    searchText: MutableState<String?>,
    searchFocus: FocusRequester,
) {
    Column(
        modifier = modifier.padding(SpacingScale.space24).testTag("ui-shell:workspace"),
        verticalArrangement = Arrangement.spacedBy(SpacingScale.space12),
    ) {
        // A combined list's review of its tracks' matches, opened from the Library's combined list.
        val combine = koinInject<CombineViewModel>()
        LaunchedEffect(combine) { combine.start() }
        combine.resolveState.collectAsState().value?.let {
            CombinedListReviewDialog(it, combineReviewCallbacks(combine), LoadCombinedReviewTracksRef(combine), CloseCombinedReviewRef(combine))
        }
        // A match searched for by hand: another track is picked from the search's results.
        combine.matchState.collectAsState().value?.let {
            CompactTrackPickHost(it, PickQueryChangeRef(combine), CompletePickRef(combine), CancelPickRef(combine), TogglePreviewRef(combine))
        }
        // The change review, which the Library's Review changes opens.
        val changeReview = koinInject<ChangeReviewOpener>()
        ChangeReviewDialog(changeReview)
        // The library shows its tracks as the table or as the map; the switch picks one.
        val library = koinInject<LibraryStateHolder>()
        val libraryState by library.state.collectAsState()
        // A combined list's Review (the matching's done notice) shows that list in the Library.
        val notices = koinInject<NoticeBus>()
        LaunchedEffect(combine) { TagCollectionJob(combine, library, notices).launch(this) }
        val visualization = libraryState.visualization
        // The sidebar's Chorus feed row shows the inbox in the tracks' place.
        val inbox = step == ShellWorkspace.Library && libraryState.selectedScopeItemId == "inbox:all"
        // The Library's, Combine lists' and Resolve duplicates' context bars show their titles; the Chorus feed is named
        // as the sidebar names it, over its own bar.
        if (step != ShellWorkspace.CombineLists && step != ShellWorkspace.ResolveDuplicates) {
            val title = if (inbox) sidebarLabel(koinInject<ShellSidebarController>().state.collectAsState().value, libraryState.selectedScopeItemId) else step.label
            if (step != ShellWorkspace.Library || inbox) ShellText(title, TangleDesignSystem.typography.uiXxlSemiBold, Surface.tone9)
            if (!inbox) ShellText(step.description, TangleDesignSystem.typography.uiMdRegular, Surface.tone8)
        }
        if (inbox) InboxWorkArea(Modifier.weight(1f))
        // The Library's context bar: its title and Sync, the search, the filters, the table or graph switch.
        if (step == ShellWorkspace.Library && !inbox) {
            // The search opens (the shortcuts set its text) focused; it closes when the shell takes the focus back.
            val searchOpen = searchText.value != null
            LaunchedEffect(searchOpen) { if (searchOpen) searchFocus.requestFocus() }
            val tracksScreen = koinInject<TracksScreenDependencies>()
            LibraryContextBar(
                tracksScreen, libraryState.selectedScopeItemId, koinInject<ShellSidebarController>().state.collectAsState().value, visualization, SelectVisualizationReference(library),
                onQueryChange = { if (it.isNotEmpty() || searchOpen) searchText.value = it },
                requester = searchFocus,
                onSearch = { searchText.value = null },
                onOpen = { syncScope(tracksScreen.tracksNavigator) },
                onSelectFilter = { syncScope(tracksScreen.tracksNavigator) },
                onCopy = { workspaceViewModel.addStep(ShellWorkspace.SyncAndResolve) },
                // Its Review changes badge opens the review of what the scope's sources' syncs changed.
                onSyncResolve = OpenChangeReviewReference(changeReview),
            )
        }
        if (step == ShellWorkspace.Library && !inbox && visualization == LibraryVisualization.Graph) {
            LibraryGraphHost(koinInject(), koinInject(), { library.selectVisualization(LibraryVisualization.Table) }, Modifier.weight(1f))
        }
        if (step == ShellWorkspace.Library && !inbox && visualization == LibraryVisualization.Table) {
            // A list with its own order shows as itself: its tracks in the list's order, reordered by drag.
            val tracks = koinInject<TrackListViewModel>()
            // The table follows the sidebar's row, and the cards over it show the sources' changes or the row's lists.
            val cards = koinInject<LibraryTopCardsStateHolder>()
            LibraryTracksCatalogEffects(tracks, cards, libraryState.selectedScopeItemId, koinInject<ShellSidebarController>().state.collectAsState().value, -1L)
            LibraryTopCardsRow(cards.state.collectAsState().value, SelectScopeReference(library))
            SidebarScopeResolver.parseLinkedListKey(libraryState.selectedScopeItemId)?.let { ActionRow("Review matches") { OpenCombinedReviewAction(combine)(it) } }
            val scope by tracks.trackScope.collectAsState()
            val list = scope.playlistTagOf()?.takeIf { it.capabilities.hasOrder }
            if (list != null) {
                Row(Modifier.weight(1f)) {
                    PlaylistTracksWorkArea(koinInject(), list, tracks, Modifier.weight(1f))
                    LibraryListInspector(list, koinInject())
                }
            } else {
                // A double click plays the rest of the table after its track, through the queue; the
                // inspector beside it shows the selected track, and its artist and album links search.
                Row(Modifier.weight(1f)) {
                    LibraryTracksWorkArea(tracks, koinInject<PlayerViewModel>(), Modifier.weight(1f), koinInject())
                    LibraryTrackInspector(tracks, koinInject(), library, koinInject(), koinInject(), { searchText.value = it; tracks.onQueryChange(it) }, ResolveDuplicatesFunction(workspaceViewModel))

                }
            }
        }
        if (step == ShellWorkspace.SyncAndResolve) {
            ActionRow(ShellWorkspace.ResolveDuplicates.label, OpenResolveDuplicatesReference(workspaceViewModel))
            ActionRow(ShellWorkspace.CombineLists.label, CombineListsFunction(workspaceViewModel))
            // The sources' sync status, where a source syncs, stops or is retried, and the duplicates' section.
            SyncResolveScreen(Modifier.weight(1f), OpenResolveDuplicatesReference(workspaceViewModel), CombineListsFunction(workspaceViewModel))
        }
        if (step == ShellWorkspace.CombineLists) CombineListsStep(workspaceViewModel, combine, Modifier.weight(1f))
        if (step == ShellWorkspace.DesignSystemGallery) DesignSystemGallery(Modifier.weight(1f))
        if (step == ShellWorkspace.ResolveDuplicates) {
            // The library's possible duplicates: a scan finds them, and each pair is merged, dismissed or kept separate.
            val duplicates = koinInject<LibrarySettingsViewModel>()
            ResolveDuplicatesWorkArea(
                duplicates,
                MergeSuggestionFunction(duplicates),
                DismissSuggestionFunction(duplicates),
                KeepSuggestionSeparateFunction(duplicates),
                Modifier.weight(1f),
                NavigateBackFunctionOne(workspaceViewModel),
                UndoSuggestionReviewFunction(duplicates),
            )
        }
    }
}

/**
 * Combine lists' step: lists that look like the same playlist on several sources, where a scan finds them and
 * the strong matches combine at once; a combined list's missing tracks are then looked for. The phone's Sync
 * tab draws it too.
 */
@Composable
internal fun CombineListsStep(workspaceViewModel: WorkspaceViewModel, combine: CombineViewModel, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(SpacingScale.space12)) {
        val suggestions = koinInject<CombineSuggestionsController>()
        LaunchedEffect(suggestions) { suggestions.start() }
        val combineState by suggestions.state.collectAsState()
        // Its context bar: the way back, Find matches, and Auto-resolve, which asks first.
        val autoResolve = remember { ResolveDuplicatesCountState() }
        CombineListsContextBar(combineState.scanning, NavigateBackFunctionOne(workspaceViewModel), ScanFunction(suggestions), combineState.countHighConfidence(), combineState.autoCombining, autoResolve)
        autoResolve.count?.let { AutoResolveMatchesDialog(it, dismissAction(autoResolve)) { autoResolve.clearCount(); CombineStrongMatchesFunction(suggestions)() } }
        // The suggestions' cards: a card's detail picks the lists to combine; each is combined, kept
        // separate or dismissed, and undone while its outcome shows.
        CompactCombineListsReview(
            combineState,
            ReviewCallbacks(
                LoadTracksFunction(suggestions), KeepSeparateFunction(suggestions), DismissFunction(suggestions),
                CombineFunction(suggestions), {}, ScanFunctionTwo(suggestions), UndoFunction(suggestions),
                ToggleListFunction(suggestions), AcknowledgeSettledFunction(suggestions),
                SetReviewFilterFunction(suggestions), OpenSuggestionDetailFunction(suggestions), {},
            ),
            combineReviewCallbacks(combine),
            Modifier.weight(1f),
        )
    }
}

/** The combine view model's calls under the names a combined list's review makes them. */
private fun combineReviewCallbacks(combine: CombineViewModel) = CombineReviewCallbacks(
    combine.syncEnabled, combine.matchesByKey, { _, lists -> lists.forEach { combine.skipTrack(it.id) } }, {},
    combine::observeTrackGroup, combine::handleAction, combine::toggleSelectedTrack,
)

@Composable
private fun ActionRow(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .background(Surface.tone4, RoundedCornerShape(Dimens.CornerMedium))
            .clickable(onClick = onClick)
            .padding(horizontal = SpacingScale.space12, vertical = SpacingScale.space6),
    ) {
        ShellText(label, TangleDesignSystem.typography.uiMdMedium, Surface.tone9)
    }
}

@Composable
private fun ShellText(text: String, style: TextStyle, color: Color) {
    BasicText(text, style = style.copy(color = color))
}

package com.velnoro.mobile.ui.shell.host

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.rememberCoroutineScope
import com.velnoro.app.ui.shell.player.CompactPlayerSheet
import com.velnoro.app.ui.shell.player.PlayerCompactPlaybackSource
import com.velnoro.app.ui.shell.player.compactMiniBar
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.velnoro.app.CombineListsStep
import androidx.compose.ui.unit.IntOffset
import androidx.paging.compose.collectAsLazyPagingItems
import com.velnoro.app.ui.shell.dialogs.CreateListDialogHost
import com.velnoro.app.ui.shell.dialogs.CreateListRequest
import com.velnoro.app.ui.shell.dialogs.MergeTracksDialog
import com.velnoro.app.ui.shell.library.CompactLibrarySelectionHost
import com.velnoro.app.ui.shell.library.LibraryController
import com.velnoro.app.ui.shell.library.LibraryItem
import com.velnoro.app.ui.shell.library.LibraryMembershipHost
import com.velnoro.app.ui.shell.library.LibraryMembershipPopoverState
import com.velnoro.app.ui.shell.library.PagingDataMapFlow
import com.velnoro.p3.domain.table.TablePresentation
import com.velnoro.p3.ui.menus.tagmenu.TagMenuSelection
import com.velnoro.app.ui.shell.sidebar.buildSummary
import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import com.velnoro.app.DismissSuggestionFunction
import com.velnoro.app.KeepSuggestionSeparateFunction
import com.velnoro.app.MergeSuggestionFunction
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.screens.tracks.TracksSelectionUiState
import com.velnoro.app.ui.shell.dialogs.CombineDetachListsActions
import com.velnoro.app.ui.shell.library.LibraryGraphHost
import com.velnoro.app.ui.shell.contextbar.LibraryContextBar
import com.velnoro.app.ui.shell.library.LibraryStateHolder
import com.velnoro.app.ui.shell.library.LibraryTracksWorkArea
import com.velnoro.app.ui.shell.library.LibraryTracksCatalogEffects
import com.velnoro.app.ui.shell.library.CopyArtistTrackNameLambda
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.ui.shell.compact.contextmenu.CompactTrackMenuProvider
import com.velnoro.p3.ui.shell.compact.contextmenu.LocalCompactContextMenu
import com.velnoro.p3.ui.support.ClipboardCopier
import com.velnoro.player.ui.shell.compact.CompactAction
import com.velnoro.player.ui.shell.compact.CompactState
import com.velnoro.player.ui.shell.compact.TrackDetailsState
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalClipboard
import com.velnoro.app.ui.shell.library.LibraryVisualization
import com.velnoro.app.ui.shell.settings.SettingsDialogHost
import com.velnoro.app.ui.shell.settings.SettingsState
import com.velnoro.app.ui.shell.sidebar.ShellSidebarController
import com.velnoro.app.ui.shell.sidebar.SidebarAction
import com.velnoro.app.ui.shell.sidebar.SidebarPreferences
import com.velnoro.app.ui.shell.syncresolve.ResolveDuplicatesWorkArea
import com.velnoro.app.ui.shell.syncresolve.SyncResolveScreen
import com.velnoro.fileimport.ui.window.launchTangleApplication
import com.velnoro.p3.di.analyticsModule
import com.velnoro.p3.di.coreModule
import com.velnoro.p3.di.dataModule
import com.velnoro.p3.di.databaseModule
import com.velnoro.p3.di.domainModule
import com.velnoro.p3.di.initKoin
import com.velnoro.p3.di.integrationsModule
import com.velnoro.p3.di.networkModule
import com.velnoro.p3.di.platformModule
import com.velnoro.p3.di.playbackModule
import com.velnoro.p3.di.syncModule
import com.velnoro.p3.di.uiModule
import com.velnoro.p3.di.updateModule
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.sync.PullToSyncPreferences
import com.velnoro.p3.ui.shell.feedback.TangleFeedbackHost
import com.velnoro.dedupe.ui.screens.settings.LibrarySettingsViewModel
import com.velnoro.p3.ui.shell.about.AboutViewModel
import com.velnoro.p3.ui.shell.sync.SyncState
import com.velnoro.p3.ui.shell.search.CompactSearchEverywhereHost
import com.velnoro.p3.ui.shell.search.SearchEverywhereViewModel
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.p3.ui.shell.workspace.WorkspaceViewModel
import com.velnoro.app.ui.shell.compact.library.CompactLibraryAction
import com.velnoro.app.ui.shell.compact.library.CompactLibraryRootScreen
import com.velnoro.app.ui.shell.compact.library.CompactYouPage
import com.velnoro.app.ui.shell.compact.library.CompactYouRow
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.app.ui.shell.sidebar.SidebarCounter
import com.velnoro.p3.ui.shell.search.CompactLibrarySearchDeps
import com.velnoro.p3.ui.shell.search.LocalSearchDeps
import com.velnoro.p3.ui.shell.search.rememberCompactLibrarySearch
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.ui.shell.compact.select.CompactSelectAction
import com.velnoro.p3.ui.shell.compact.library.CompactSourcePage
import com.velnoro.ui.shell.compact.select.CompactSelectUiModel
import com.velnoro.app.ui.shell.dialogs.rememberCombineDetachListsActions
import com.velnoro.app.ui.shell.sidebar.ListDeleteConfirmationHost
import com.velnoro.app.ui.shell.sidebar.LocalPinnedItems
import com.velnoro.app.ui.shell.sidebar.PendingActionState
import com.velnoro.app.ui.shell.sidebar.SidebarController
import com.velnoro.app.ui.shell.sidebar.deleteStateLocal
import com.velnoro.app.ui.shell.dialogs.findTag
import com.velnoro.p3.domain.core.DataTopic
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.app.ui.shell.library.kindOfType
import com.velnoro.app.ui.shell.settings.destinationForKind
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.domain.sync.live.LiveSyncRepository
import com.velnoro.ui.shell.compact.select.CompactListDetailsProvider
import com.velnoro.ui.shell.compact.select.LocalCompactListDetailsProvider
import kotlinx.coroutines.flow.map
import org.koin.compose.koinInject
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Example start of the phone shell: nothing in the desktop program opens [MobileShellFrame], so this opens it
 * in a phone-sized window over the DI modules that Main names.
 */
fun main() {
    initKoin(
        coreModule, module { single(named("appVersion")) { "2.5.1" } }, databaseModule, dataModule, domainModule,
        playbackModule, syncModule, platformModule, networkModule, integrationsModule, analyticsModule,
        updateModule, uiModule,
    )
    launchTangleApplication {
        Window(::exitApplication, rememberWindowState(size = DpSize(390.dp, 844.dp)), title = "Tangle (phone)") {
            MobileShellExample()
        }
    }
}

/**
 * [MobileShellFrame] over the program's own state: the workspace (Sync & resolve and its steps), the library
 * and its sidebar, Settings and About. Its panes are the program's screens: the sidebar's sources and lists
 * at the Library root, a source's tracks (or its map) on its page, the sources' sync status and the
 * duplicates on the Sync tab, the Settings pages.
 */
@Composable
fun MobileShellExample() {
    val workspace = remember { WorkspaceViewModel() }
    val workspaceState by workspace.state.collectAsState()
    val library = koinInject<LibraryStateHolder>()
    val libraryState by library.state.collectAsState()
    val sidebar = koinInject<ShellSidebarController>()
    val sidebarState by sidebar.state.collectAsState()
    val tags by sidebar.tags.collectAsState()
    val about = koinInject<AboutViewModel>()
    val aboutState by about.uiState.collectAsState()
    val settings = remember { SettingsState() }
    val tracks = koinInject<TrackListViewModel>()
    val player = koinInject<PlayerViewModel>()
    // The player: the mini bar while something plays, the full player sheet as its own host's modal.
    val playerHost = remember { ShellHostState() }
    val playbackScope = rememberCoroutineScope()
    val miniBar = remember(player) { compactMiniBar(PlayerCompactPlaybackSource(player, tracks, playbackScope, null), playerHost) }
    // Pull to sync: a pull on a Library page syncs the sources of the scope it shows.
    val syncService = koinInject<BackgroundSyncService>()
    val feedback = koinInject<FeedbackSink>()
    val pull = remember(syncService, feedback) {
        PullRefreshController(
            syncDispatcher = null,
            cloudCheck = { true },
            syncPreferences = PullToSyncPreferences(PreferenceFile()),
            librarySyncer = BackgroundLibrarySyncer(syncService),
            feedbackSender = feedback,
            sourcesProvider = { syncService.sourceInfos.value.values.toList() },
        )
    }
    // The Sync tab's badge: the kinds waiting for review (the sources' changes, duplicates, combine suggestions).
    val duplicates = koinInject<LibrarySettingsViewModel>()
    val suggestions = koinInject<CombineSuggestionsController>()
    val hooks = remember(pull) {
        MobileShellHooks(
            pendingCount = combine(syncService.sourceInfos, syncService.syncStates, duplicates.confidenceCounts, suggestions.state) { sources, states, counts, combineState ->
                resolveSyncStatus(buildSummary(sources.values, states, counts.high + counts.medium + counts.low, false), combineState.suggestions.size)
            }.stateIn(playbackScope, SharingStarted.Eagerly, 0),
            refreshEnabled = true,
            onRefresh = {
                buildTrackListState(
                    tracks.trackScope.value, library.state.value.selectedScopeItemId,
                    sidebarLabel(sidebar.state.value, library.state.value.selectedScopeItemId), false,
                    sidebar.state.value, pull.sourcesProvider(), sidebar.tags.value,
                )
            },
        )
    }
    // The Search tab: the compact search over the services' search and the library's, loaded when the tab first opens.
    var searchLoaded by remember { mutableStateOf(false) }
    val tagRepository = koinInject<TagRepository>()
    val librarySearch = remember(tagRepository) { SearchEverywhereViewModel(tagRepository, playbackScope) }
    val onSidebarAction: (SidebarAction) -> Unit = { action ->
        when (action) {
            is SidebarAction.SelectLibraryItem -> {
                library.selectScope(action.itemId)
                sidebar.prioritizeMetric(action.itemId)
            }
            is SidebarAction.OpenWorkspace -> when (action.workspace) {
                ShellWorkspace.ResolveDuplicates -> workspace.openResolveDuplicates()
                ShellWorkspace.CombineLists -> workspace.openCombineLists()
                else -> workspace.addStep(action.workspace)
            }
            is SidebarAction.ToggleSourceExpanded -> sidebar.toggleSourceExpanded(action.sourceName)
            is SidebarAction.ToggleFolderExpanded -> sidebar.toggleFolderExpanded(action.folderKey)
            is SidebarAction.RenameList -> sidebar.renameList(action.itemId, action.name)
            is SidebarAction.SyncItem -> findTag(action.itemId, tags)?.let(syncService::syncTag)
            else -> Unit
        }
    }
    // The library's lists: pinned ones (kept as the desktop keeps them), a Delete asks first, Combine lists and Detach
    // open their dialogs.
    val pins = koinInject<SidebarController>()
    val listChanges = koinInject<SourceObserver>()
    LaunchedEffect(pins) { pins.reloadWhenEmitted(listChanges.observe(setOf(DataTopic.TAGS))) }
    val deletion = remember { PendingActionState() }
    val listDetails = rememberListDetails(sidebarState, sidebar, settings, hooks.actionBus)
    TangleTheme { CompositionLocalProvider(trackListState provides pull, LocalPinnedItems provides pins, deleteStateLocal provides deletion, LocalCompactListDetailsProvider provides listDetails) { Box(Modifier.fillMaxSize()) {
        ListDeleteConfirmationHost(tags, sidebar::deleteList)
        val (combineDetach, combineDetachDialogs) = rememberCombineDetachListsActions(tags, koinInject(), koinInject())
        combineDetachDialogs()
        MobileShellFrame(
            host = SyncState.of(workspaceState.backStack),
            library = libraryState,
            sidebarModel = sidebarState,
            loading = false,
            onSidebarAction = onSidebarAction,
            onBack = { workspace.navigateBack() },
            onSearch = {},
            dialogActions = combineDetach,
            mergeSelection = null,
            tags = tags,
            sourceHeader = { shown, sidebarNow, _ -> LibraryContextBar(koinInject(), shown.selectedScopeItemId, sidebarNow, shown.visualization, library::selectVisualization) },
            libraryOverlay = null,
            libraryPane = {
                val controller = LocalShellHostState.current
                // The root's pane stays the root (the sidebar) while a page slides over it: one tracks pane at a time.
                val page = remember { controller?.navState?.topEntry(MobileShellTab.Library) }
                if (page == null) {
                    LibraryRoot(sidebar, library, combineDetach, onSidebarAction)
                } else if (page == CompactDestination.AllPlaylists || page is CompactDestination.Folder) {
                    LibrarySourcePage(page, sidebar, library, combineDetach, onSidebarAction)
                } else {
                    // The tracks follow the page's library row (a source, list, saved filter or the hidden tracks), as App's do.
                    LibraryTracksCatalogEffects(tracks, koinInject(), libraryState.selectedScopeItemId, sidebarState, -1L)
                    LibraryTracksWorkArea(tracks, player, Modifier.fillMaxSize(), koinInject())
                    if (controller != null) TrackSelection(controller, tracks, libraryState.visualization)
                    TrackMenu(tracks)
                }
            },
            searchPane = {
                // A library track found opens on the Library tab, in the library's tracks, selected.
                val host = LocalShellHostState.current
                val bus = LocalSidebarActionBus.current
                val openTrack: (Long) -> Unit = { id ->
                    host?.selectTab(MobileShellTab.Library)
                    bus?.send(SidebarAction.SelectLibraryItem("source:all"))
                    // Showing the library's tracks clears the selection: the track is selected once they show.
                    playbackScope.launch { tracks.trackScope.first { it == TrackScope.AllSources }; tracks.selectTrackIds(setOf(id)) }
                }
                CompositionLocalProvider(LocalOpenTrackFromUnifiedSearch provides openTrack) {
                    CompactSearchEverywhereHost("", 0, koinInject(), librarySearch, koinInject())
                }
            },
            searchLoaded = searchLoaded,
            onLoadSearch = { searchLoaded = true },
            syncPane = {
                if (workspaceState.currentStep == ShellWorkspace.ResolveDuplicates) {
                    ResolveDuplicatesWorkArea(
                        duplicates, MergeSuggestionFunction(duplicates), DismissSuggestionFunction(duplicates),
                        KeepSuggestionSeparateFunction(duplicates), onBack = { workspace.navigateBack() },
                    )
                }
                if (workspaceState.currentStep == ShellWorkspace.CombineLists) CombineListsStep(workspace, koinInject(), Modifier.fillMaxSize())
            },
            youPane = { onRow, onLogin -> YouPage(onRow, onLogin) },
            inspectorPane = {},
            sheetPane = {},
            syncContent = { _, _, _ -> SyncRoot(onSidebarAction) },
            topBarExtra = null,
            bottomBarExtra = null,
            settings = settings,
            settingsVisible = true,
            sidebarPreferences = SidebarPreferences(),
            sidebarState = aboutState,
            settingsContent = { state, aboutNow, close -> SettingsDialogHost(state.viewModel, close, aboutState = aboutNow) },
            // A track tapped on the map opens in the library's tracks, selected (the map's compact open).
            graphPane = {
                val openOnTable: (String) -> Unit = { id -> tracks.selectTrackIds(setOfNotNull(id.toLongOrNull())); library.selectVisualization(LibraryVisualization.Table) }
                CompositionLocalProvider(LocalShellOnOpen provides openOnTable) { LibraryGraphHost(tracks, player, { library.selectVisualization(LibraryVisualization.Table) }) }
            },
            onVisualization = library::selectVisualization,
            pullToRefreshEnabled = true,
            inspector = hooks,
            onSettingsClick = { page -> settings.viewModel.selectWithDetail(page) },
            panelState = miniBar,
        )
        CompactPlayerSheet(playerHost, koinInject(), koinInject(), onSelect = {})
        TangleFeedbackHost()
    } } }
}

/**
 * The Library root: the compact library (CompactLibraryRootScreen) over the sidebar's sources, lists and saved
 * filters (buildCompactSelectUiModel, then buildLibraryState), with the library's own search
 * (rememberCompactLibrarySearch: its lists, sources and tracks). A tile or row opens as a page through the shell,
 * a found track in the library's tracks.
 */
@Composable
private fun LibraryRoot(sidebar: ShellSidebarController, library: LibraryStateHolder, combineDetach: CombineDetachListsActions, onSidebarAction: (SidebarAction) -> Unit) {
    val select = rememberLibrarySelectModel(sidebar, library)
    val send = rememberLibrarySend(onSidebarAction)
    val pinned = LocalPinnedItems.current?.items
    val root = remember(select, pinned) { buildLibraryState(select, pinned, null, select.captured != null, true, true) }
    val tagRepository = koinInject<TagRepository>()
    val playbackScope = rememberCoroutineScope()
    val deps = koinInject<TracksScreenDependencies>()
    val searchDeps = remember(tagRepository, deps) { CompactLibrarySearchDeps(SearchEverywhereViewModel(tagRepository, playbackScope), deps) }
    // A found track opens in the library's tracks, selected once they show (showing them clears the selection).
    val openTrack: (Long) -> Unit = { id ->
        send(SidebarAction.SelectLibraryItem("source:all"))
        playbackScope.launch { deps.tracksNavigator.trackScope.first { it == TrackScope.AllSources }; deps.tracksNavigator.selectTrackIds(setOf(id)) }
    }
    CompositionLocalProvider(LocalSearchDeps provides searchDeps, LocalOnEvent provides openTrack) {
        CompactLibraryRootScreen(
            uiState = root,
            avatarInitials = avatarInitial(rememberYouAccount()),
            onAction = rememberLibraryActions(sidebar, select, combineDetach, send),
            search = rememberCompactLibrarySearch(select),
        )
    }
}

/**
 * What a list's actions sheet shows of it (CompactListDetailsMapper over the sidebar's summaries): a source's
 * Reconnect, Live sync (its kinds with live sync on) and settings rows open its Settings page, Review duplicates
 * the Sync tab's step, a pending change's undo takes it back in the sidebar, a combined list's part opens as a page.
 */
@Composable
private fun rememberListDetails(state: SidebarState, sidebar: ShellSidebarController, settings: SettingsState, bus: SidebarActionBus): CompactListDetailsProvider {
    val liveSync = koinInject<LiveSyncRepository>()
    val kinds by remember(liveSync) { liveSync.observeEnabledSourceTypes().map { types -> types.map(::kindOfType).toSet() } }.collectAsState(emptySet())
    val openSettings: (SourceKind) -> Unit = { kind ->
        destinationForKind(kind)?.let(settings.viewModel::selectWithDetail)
        bus.send(SidebarAction.OpenSettingsDialog)
    }
    val callbacks = remember(sidebar, bus) {
        SourceSheetCallbacks(
            onReconnect = openSettings,
            onOpenSourceSettings = openSettings,
            onOpenResolveDuplicates = { bus.send(SidebarAction.OpenWorkspace(ShellWorkspace.ResolveDuplicates)) },
            onUndoPendingDeletion = sidebar::undoPendingListDeletion,
            onUndoPendingCreation = { key -> sidebar.scheduleUndo(key) {} },
            onUndoPendingRename = sidebar::undoPendingListRename,
            onOpenList = { id -> bus.send(SidebarAction.SelectLibraryItem(id)) },
        )
    }
    return rememberCompactListDetailsProvider(state, kinds, callbacks)
}

/** The signed-in account as the You page reads it (the session and its tier). */
@Composable
private fun rememberYouAccount(): CompactYouAccount {
    val session = koinInject<AuthSession>()
    val state by session.state.collectAsState()
    val tier by session.tier.collectAsState()
    return remember(state, tier) { toAccount(state, tier) }
}

/**
 * The You page, opened by the Library root's avatar: the account, cloud backup (the library's collection sync) and
 * the version; its rows open Settings, its pages or About through the shell ([onRow]), Log in the account's page.
 */
@Composable
private fun YouPage(onRow: (CompactYouRow) -> Unit, onLogin: () -> Unit) {
    val account = rememberYouAccount()
    val preferences = koinInject<PreferencesRepository>()
    val version = koinInject<String>(named("appVersion"))
    val model = remember(account) { buildSheetState(account, preferences.isCollectionSyncEnabled(), version) }
    val host = LocalShellHostState.current
    CompactYouPage(model, "Library", { host?.removeEntry(CompactDestination.You, MobileShellTab.Library) }, onRow, onLogin = onLogin)
}

/** The sidebar's sources, lists and saved filters as the compact library reads them. */
@Composable
private fun rememberLibrarySelectModel(sidebar: ShellSidebarController, library: LibraryStateHolder): CompactSelectUiModel {
    val state by sidebar.state.collectAsState()
    val tags by sidebar.tags.collectAsState()
    val scope by library.state.collectAsState()
    val pinned = LocalPinnedItems.current?.items
    return remember(state, tags, scope.selectedScopeItemId, pinned) {
        buildCompactSelectUiModel(state, scope.selectedScopeItemId, ShellWorkspace.Library, tags, emptySet(), SidebarCounter(), pinned)
    }
}

@Composable
private fun rememberLibrarySend(onSidebarAction: (SidebarAction) -> Unit): (SidebarAction) -> Unit {
    val actionBus = LocalSidebarActionBus.current
    return { action -> actionBus?.send(action) ?: onSidebarAction(action) }
}

/**
 * The compact library's actions in the shell: a list, source or tile opens its tracks as a page, a folder or all
 * lists the compact library's page of their lists; a row's actions (sync, rename, delete, pin, combine, detach, Add a
 * source) go through the compact select's handler, a pinned row's arrows move it.
 */
@Composable
private fun rememberLibraryActions(
    sidebar: ShellSidebarController,
    select: CompactSelectUiModel,
    combineDetach: CombineDetachListsActions,
    send: (SidebarAction) -> Unit,
): (CompactLibraryAction) -> Unit {
    val host = LocalShellHostState.current
    val pins = LocalPinnedItems.current
    val onRow = rememberCompactSelectActionHandler(
        { select }, send, combineDetach, null, {}, sidebar::toggleSourceExpanded, {}, { _, _ -> }, null,
    )
    return { action ->
        when (action) {
            is CompactLibraryAction.Open -> when (val page = action.page) {
                is CompactDestination.Tracks -> send(SidebarAction.SelectLibraryItem(page.itemId))
                is CompactDestination.Source -> send(SidebarAction.SelectLibraryItem(page.itemId))
                is CompactDestination.Folder, CompactDestination.AllPlaylists -> host?.pushEntry(page, MobileShellTab.Library)
                else -> Unit
            }
            is CompactLibraryAction.Row -> onRow(action.action)
            is CompactLibraryAction.MovePinned -> pins?.move(action.itemId, action.offset)
            CompactLibraryAction.OpenYou -> host?.pushEntry(CompactDestination.You, MobileShellTab.Library)
            else -> Unit
        }
    }
}

/** A folder's or all lists' page of the compact library (CompactSourcePage over host's buildDetailState). */
@Composable
private fun LibrarySourcePage(page: CompactDestination, sidebar: ShellSidebarController, library: LibraryStateHolder, combineDetach: CombineDetachListsActions, onSidebarAction: (SidebarAction) -> Unit) {
    val select = rememberLibrarySelectModel(sidebar, library)
    val pinned = LocalPinnedItems.current?.items
    val model = remember(select, page, pinned) { buildDetailState(select, page, pinned) } ?: return
    val host = LocalShellHostState.current
    val back = host?.navState?.previousEntry(page, MobileShellTab.Library)?.label ?: "Library"
    CompactSourcePage(model, back, { host?.removeEntry(page, MobileShellTab.Library) }, rememberLibraryActions(sidebar, select, combineDetach, rememberLibrarySend(onSidebarAction)))
}

/**
 * The tracks' selection in the shell: while tracks are selected the selection bar (with their count) takes
 * the tab bar's place; leaving it clears the selection. The bar's actions are the library's
 * (CompactLibrarySelectionHost over a [LibraryController]): Playlist and Tag open the lists' popover over the
 * selected tracks (a new list from it opens the create-list dialog), Merge the merge dialog, Hide hides them in
 * the library and Copy artist & track name copies their names.
 */
@Composable
private fun TrackSelection(host: ShellHostState, tracks: TrackListViewModel, visualization: LibraryVisualization) {
    val selected by tracks.getSelectedTrackIds().collectAsState()
    val copier = ClipboardCopier(LocalClipboard.current)
    val scope = rememberCoroutineScope()
    val deps = koinInject<TracksScreenDependencies>()
    // The rows the actions look the selected tracks up in: the table's loaded rows, and the selected tracks.
    val loaded = remember(tracks) { PagingDataMapFlow(tracks.pagedTracks) }.collectAsLazyPagingItems()
    val picked by produceState(emptyList<Track2>(), selected) { value = tracks.tagRepository().getTracksByIds(selected.toList()).values.toList() }
    var membership by remember { mutableStateOf<LibraryMembershipPopoverState?>(null) }
    var createList by remember { mutableStateOf<CreateListRequest?>(null) }
    var merging by remember { mutableStateOf<Set<Long>?>(null) }
    val controller = LibraryController(
        rows = { loaded.itemSnapshotList.items + picked.filter { track -> loaded.itemSnapshotList.items.none { it.track.id == track.id } }.map { LibraryItem(it, TablePresentation(it)) } },
        onMembershipRequested = { kind, ids, _ ->
            membership = LibraryMembershipPopoverState(kind, IntOffset.Zero, TagMenuSelection.BulkSelection(ids.associateWith { emptyMap() }), picked, centered = true)
        },
        onMergeTracks = { ids -> merging = ids },
        onCopyArtistAndTrack = { ids, track -> scope.launch { copier.copyWithRetry(tracks.buildSelectedLabel(ids, track)) } },
        onRemoveFromPlaylist = { tag, _, _, ids -> scope.launch { tracks.tagRepository().removeTagFromTracks(ids, tag); tracks.resetPagination() } },
        trackListViewModel = tracks,
        playlistViewModel = deps.playlistActions,
        scope = scope,
    )
    // The table pages the library's tracks (not a list's occurrences): the selection is of track ids.
    CompactLibrarySelectionHost(host, "library", visualization, false, null, TracksSelectionUiState(selected), { null }, controller)
    // The selection as composed: it may have changed again before the effect runs.
    val anySelected = selected.isNotEmpty()
    LaunchedEffect(host, anySelected) { host.setDrawer(anySelected) }
    LaunchedEffect(host) {
        snapshotFlow { host.drawerOpen }.drop(1).collect { open -> if (!open) tracks.selectTrackIds(emptySet()) }
    }
    membership?.let { LibraryMembershipHost(it, tracks, deps, { request -> createList = request }) { membership = null } }
    createList?.let { CreateListDialogHost(it, koinInject(), { createList = null }) }
    merging?.let { ids ->
        MergeTracksDialog(picked, false, false, { merging = null }) { keep ->
            merging = null
            scope.launch { tracks.tagRepository().mergeTracks(ids.toList(), keep); tracks.selectTrackIds(setOf(keep)) }
        }
    }
}

/**
 * A track row's context menu (a long press): [CompactTrackMenuProvider] for the track the menu was last
 * opened on, over its library actions; its actions go to the tracks' view model.
 */
@Composable
private fun TrackMenu(tracks: TrackListViewModel) {
    val menu = LocalCompactContextMenu.current ?: return
    // The last track the menu opened on: its provider stays while its hide sheet asks, after the menu closed.
    var trackId by remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(menu) { snapshotFlow { menu.current?.key as? Long }.collect { key -> if (key != null) trackId = key } }
    val id = trackId ?: return
    val track by produceState<Track2?>(null, id) { value = tracks.tagRepository().getTracksByIds(listOf(id))[id] }
    val state = track?.let { CompactState.Track(it, tracks.availableActions(it)) }
    val deps = koinInject<TracksScreenDependencies>()
    val copier = ClipboardCopier(LocalClipboard.current)
    val scope = rememberCoroutineScope()
    CompactTrackMenuProvider(id, TrackDetailsState(state), onAction = { action ->
        val picked = state ?: return@CompactTrackMenuProvider
        scope.launch {
            when (action) {
                CompactAction.CopyArtistAndTrack -> CopyArtistTrackNameLambda(copier, deps, picked.track, deps.feedbackSender)(this)
                CompactAction.Split -> tracks.tagRepository().unmergeTrack(id).onRight { tracks.resetPagination() }
                is CompactAction.LibraryVisibility -> picked.libraryActions.getOrNull(action.key.toInt())?.let { tracks.applyAction(picked.track, it) }
                else -> Unit
            }
        }
    }, onShowDetails = {})
}

/**
 * The Sync tab's root: the sources' sync status, with Resolve duplicates and Combine lists under it; a review
 * card's Review opens its step as the Sync tab's page.
 */
@Composable
private fun SyncRoot(onSidebarAction: (SidebarAction) -> Unit) {
    val open = { step: ShellWorkspace -> { onSidebarAction(SidebarAction.OpenWorkspace(step)) } }
    Column(Modifier.fillMaxSize()) {
        com.velnoro.p3.ui.designsystem.components.TangleListItem(
            title = ShellWorkspace.ResolveDuplicates.label,
            onClick = { onSidebarAction(SidebarAction.OpenWorkspace(ShellWorkspace.ResolveDuplicates)) },
        )
        SyncResolveScreen(Modifier.weight(1f), open(ShellWorkspace.ResolveDuplicates), open(ShellWorkspace.CombineLists))
    }
}

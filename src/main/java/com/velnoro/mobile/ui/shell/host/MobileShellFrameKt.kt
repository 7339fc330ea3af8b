package com.velnoro.mobile.ui.shell.host

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.designsystem.ShellTheme
import com.velnoro.p3.ui.designsystem.motion.LocalReduceMotion
import com.velnoro.p3.ui.shell.about.AboutState
import com.velnoro.player.ui.shell.compact.CompactBackSwipeStyle
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.CompactGestureState
import com.velnoro.player.ui.shell.compact.CompactPlatform
import com.velnoro.player.ui.shell.compact.CompactStackCodec
import com.velnoro.player.ui.shell.compact.LibraryHeaderController
import com.velnoro.player.ui.shell.compact.LibraryHeaderScrollConnection
import com.velnoro.player.ui.shell.compact.LocalCompactPlatform
import com.velnoro.player.ui.shell.compact.LocalMiniBarContent
import com.velnoro.player.ui.shell.compact.MiniBarSource
import com.velnoro.p3.ui.shell.compact.contextmenu.ContextMenuState
import com.velnoro.p3.ui.shell.compact.contextmenu.LocalContextMenuState
import com.velnoro.app.ui.shell.compact.explore.ExploreHeader
import com.velnoro.app.ui.shell.compact.library.CompactYouRow
import com.velnoro.app.ui.shell.compact.library.LibraryToolbarHeight
import com.velnoro.app.ui.shell.compact.library.graphFadeSpec
import com.velnoro.app.ui.shell.compact.library.libraryHeaderReserve
import com.velnoro.player.ui.shell.compact.shouldShowMiniBar
import com.velnoro.app.ui.shell.dialogs.DialogController
import com.velnoro.app.ui.shell.dialogs.MergeSelection
import com.velnoro.app.ui.shell.library.LibraryState
import com.velnoro.app.ui.shell.library.LibraryVisualization
import com.velnoro.app.ui.shell.settings.SettingsPage
import com.velnoro.app.ui.shell.settings.SettingsState
import com.velnoro.app.ui.shell.sidebar.LocalSidebarHost
import com.velnoro.app.ui.shell.sidebar.SidebarAction
import com.velnoro.app.ui.shell.sidebar.SidebarModel
import com.velnoro.app.ui.shell.sidebar.SidebarPreferences
import com.velnoro.app.ui.shell.sidebar.findSource
import com.velnoro.p3.ui.shell.sync.SyncPanelHost
import com.velnoro.p3.ui.shell.sync.SyncRoute
import com.velnoro.p3.ui.shell.sync.SyncState
import com.velnoro.p3.ui.shell.sync.SyncStatus
import com.velnoro.p3.ui.shell.sync.requiresSyncTab
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlin.time.Duration.Companion.milliseconds

private val TopInset = CompactTabBarHeight
private val SyncRootItem = CompactDestination.Source("sync:root", "Sync")
private val GraphDelay = 1500.milliseconds

@Composable
fun MobileShellFrame(
    host: SyncState,
    library: LibraryState,
    sidebarModel: SidebarModel,
    loading: Boolean,
    onSidebarAction: (SidebarAction) -> Unit,
    onBack: () -> Unit,
    onSearch: (String) -> Unit,
    dialogActions: DialogController,
    mergeSelection: MergeSelection?,
    tags: List<Tag>,
    modifier: Modifier = Modifier,
    sourceHeader: (@Composable (LibraryState, SidebarModel, (String) -> Unit) -> Unit)?,
    libraryOverlay: (@Composable (LibraryState) -> Unit)?,
    libraryPane: @Composable () -> Unit,
    searchPane: @Composable () -> Unit,
    syncPane: @Composable () -> Unit,
    youPane: @Composable () -> Unit,
    inspectorPane: @Composable () -> Unit,
    sheetPane: @Composable () -> Unit,
    syncContent: @Composable (SyncState, LibraryState, SidebarModel) -> Unit,
    topBarExtra: (@Composable () -> Unit)?,
    bottomBarExtra: (@Composable () -> Unit)?,
    settings: SettingsState,
    settingsVisible: Boolean,
    sidebarPreferences: SidebarPreferences,
    sidebarState: AboutState,
    settingsContent: @Composable (SettingsState, AboutState, () -> Unit) -> Unit,
    graphPane: @Composable () -> Unit = {},
    syncPanel: @Composable (LibraryState, SidebarModel, SyncPanelHost) -> Unit = { _, _, _ -> },
    embedded: Boolean = false,
    searchQuery: String? = null,
    panelState: MiniBarSource? = null,
    onSearchBack: () -> Unit = {},
    onBackQuery: (String) -> Unit = {},
    flow: StateFlow<String>? = null,
    searchLoaded: Boolean = false,
    onSearchClear: () -> Unit = {},
    onLoadSearch: () -> Unit = {},
    onSearchSubmit: (String) -> Unit = {},
    searchEmpty: @Composable () -> Unit = {},
    onVisualization: (LibraryVisualization) -> Unit = {},
    pullToRefreshEnabled: Boolean = false,
    inspector: MobileShellHooks? = null,
    onSettingsClick: (SettingsPage) -> Unit = {},
) {
    // Without injected hooks, a local instance is kept for the lifetime of this composable.
    val hooks = inspector ?: remember { MobileShellHooks() }
    val focusRequester = remember { FocusRequester() }
    val graphEverShown = remember { mutableStateOf(false) }
    var currentTab by rememberSaveable { mutableStateOf(MobileShellTab.Library.name) }
    var savedStacks by rememberSaveable { mutableStateOf(emptyList<String>()) }
    val controller = remember {
        // A saved tab name that no longer matches any MobileShellTab falls back to Library instead
        // of throwing. This block runs once, so later changes to currentTab or savedStacks never
        // rebuild the controller.
        val tab = runCatching { MobileShellTab.valueOf(currentTab) }.getOrDefault(MobileShellTab.Library)
        MobileShellController(tab, CompactStackCodec.decode(savedStacks))
    }
    LaunchedEffect(controller) {
        // Every stack change is re-encoded into savedStacks, so the decode above can restore the
        // stacks after the saveable state is recreated.
        snapshotFlow { CompactStackCodec.encode(controller.stacks) }.collect { savedStacks = it }
    }
    val saveableStateHolder = rememberSaveableStateHolder()
    LaunchedEffect(controller.selectedTab) {
        currentTab = controller.selectedTab.name
        onSearch(controller.selectedTab.name.lowercase())
    }
    LaunchedEffect(controller) {
        MobileShellEvents.tabRequests.collect { controller.selectTab(it) }
    }
    val libraryRevealRequest = remember { mutableIntStateOf(0) }
    LaunchedEffect(controller) {
        // drop(1) skips the value present when collection starts, so only real reselects count. A
        // reselect bumps the reveal request only while Library is the selected tab.
        snapshotFlow { controller.reselectCount }.drop(1).collect {
            if (controller.selectedTab == MobileShellTab.Library) libraryRevealRequest.intValue++
        }
    }
    LaunchedEffect(searchQuery) { controller.applyExternalQuery(searchQuery) }

    val stacks = controller.stacks
    val activeTab = stacks.activeTab
    val selectionActive = controller.selectionActive
    val libraryTop = stacks.top(MobileShellTab.Library)
    val librarySource = libraryTop as? CompactDestination.Source
    val onLibrarySource = activeTab == MobileShellTab.Library && librarySource != null
    val onSearchTab = activeTab == MobileShellTab.Search
    val unpaired = host.status == SyncStatus.Unpaired
    val reduceMotion = LocalReduceMotion.current

    // The startup hook runs once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) { MobileShellStartup.onStart?.invoke() }

    val gestureState = remember { CompactGestureState() }
    val headerController = remember { LibraryHeaderController(onLibrarySource, activeTab, gestureState) }
    val atLibraryRoot = rememberUpdatedState(activeTab == MobileShellTab.Library && librarySource == null)
    val headerScroll = remember {
        LibraryHeaderScrollConnection(
            { headerScrollOffset(headerController) },
            { headerCanCollapse(atLibraryRoot, headerController) },
        )
    }
    // The header controller is updated on every recomposition. Settling runs only when
    // onLibrarySource flips.
    headerController.update(onLibrarySource, activeTab, librarySource)
    LaunchedEffect(onLibrarySource) { headerController.settle(onLibrarySource, reduceMotion) }

    // Last library destination that was not a source, kept for the header while a source is open.
    val lastNonSourceTop = remember { arrayOfNulls<CompactDestination>(1) }
    // Only non-source destinations are recorded, so the header keeps the last one while a source
    // is open.
    if (libraryTop !is CompactDestination.Source) {
        lastNonSourceTop[0] = libraryTop
    }
    // A route that needs the Sync tab is shown as the sync root alone. The full route list in host
    // is left as it is.
    val displayHost = remember(host) {
        if (requiresSyncTab(host.route)) host.copy(routes = listOf(SyncRoute.Root)) else host
    }
    val pendingTransition = remember { mutableStateOf<PendingTransition?>(null) }
    val pendingReveal = remember { mutableStateOf<PendingReveal?>(null) }
    val searchReturns = remember { CompactSearchReturns() }
    LaunchedEffect(flow) {
        flow?.collect { searchReturns.onQuery(it) }
    }
    LaunchedEffect(controller.stacks.activeTab) {
        if (controller.stacks.activeTab != MobileShellTab.Library) {
            // Search return points are cleared whenever the active tab is not Library.
            searchReturns.clear()
        }
    }
    val syncStack = remember(host.routes) { syncDestinations(host.routes) }
    var previousRoutes by remember { mutableStateOf<List<SyncRoute>?>(null) }
    LaunchedEffect(host.routes) {
        val before = previousRoutes
        previousRoutes = host.routes
        // A return mark is set for the deepest sync destination only when the controller takes
        // this stack.
        if (controller.acceptsSyncStack(syncStack)) {
            syncStack.lastOrNull()?.let { markReturn(pendingTransition, pendingReveal, it) }
        }
        // This acts only when the routes actually changed and the route needs the Sync tab. On the
        // first run before is null, so no return to the sync root is marked. One is marked only
        // when the sync stack comes out empty.
        if (host.routes != before && requiresSyncTab(host.route)) {
            if (before != null && syncStack.isEmpty()) {
                markReturn(pendingTransition, pendingReveal, SyncRootItem)
            }
            controller.selectTab(MobileShellTab.Sync)
        }
    }
    val latestRoutes = rememberUpdatedState(host.routes)
    LaunchedEffect(controller) {
        var previousTab = controller.selectedTab
        snapshotFlow { controller.selectedTab }.collect { tab ->
            if (previousTab == MobileShellTab.Sync && tab != MobileShellTab.Sync && latestRoutes.value.isNotEmpty()) {
                onSidebarAction(SidebarAction.CloseSync)
            }
            previousTab = tab
        }
    }
    val settingsOpen = remember { mutableStateOf(false) }
    val aboutOpen = remember { mutableStateOf(false) }
    val onYouRow: (CompactYouRow) -> Unit = { row ->
        handleYouRow(onSidebarAction, onSettingsClick, settingsOpen, aboutOpen, row)
    }
    val onOpenSettings: () -> Unit = { openSettingsPage(settings, onSettingsClick, settingsOpen) }
    val syncPromptPending = remember { mutableStateOf(false) }
    // statusChangedAt is also a key, so a repeated unpaired status still reruns this effect. On
    // unpaired, the pairing screen is pushed onto Library and Library is selected. Otherwise
    // pairing is removed and the prompt and settings state are reset.
    LaunchedEffect(unpaired, host.statusChangedAt) {
        if (unpaired) {
            // The sync prompt is deferred only when the user was on Sync and settings were not
            // open.
            if (controller.selectedTab == MobileShellTab.Sync && !settingsOpen.value) {
                syncPromptPending.value = true
            }
            markReturn(pendingTransition, pendingReveal, CompactDestination.Pairing)
            controller.push(CompactDestination.Pairing, MobileShellTab.Library)
            controller.selectTab(MobileShellTab.Library)
        } else {
            settingsOpen.value = false
            syncPromptPending.value = false
            controller.remove(CompactDestination.Pairing, MobileShellTab.Library)
        }
    }
    // Drops a pending reveal once its destination is no longer on any stack.
    LaunchedEffect(controller.stacks, pendingReveal.value) {
        val reveal = pendingReveal.value ?: return@LaunchedEffect
        // The sync root is never kept on a stack. Its reveal stays alive only while the last route
        // still needs the Sync tab, and with no routes it is dropped.
        val stillPresent = if (reveal.destination == SyncRootItem) {
            latestRoutes.value.lastOrNull()?.let { requiresSyncTab(it) } ?: false
        } else {
            MobileShellTab.entries.any { tab -> controller.stacks.stack(tab).contains(reveal.destination) }
        }
        if (!stillPresent) {
            pendingReveal.value = null
        }
    }
    val latestSourceId = rememberUpdatedState(library.sourceId)
    val latestSidebar = rememberUpdatedState(sidebarModel)
    LaunchedEffect(librarySource) {
        val source = librarySource ?: return@LaunchedEffect
        // A source that is already the library's current one is not selected again, so a change
        // that came from the library does not echo back to the sidebar.
        if (source.id != latestSourceId.value) {
            onSidebarAction(SidebarAction.SelectSource(source.id))
        }
    }
    val sourceSyncStarted = remember { booleanArrayOf(false) }
    LaunchedEffect(library.sourceId) {
        // The first run only arms the flag. The initial sourceId is then not treated as a change,
        // and only later changes replace a source shown on top of the Library stack.
        val firstRun = !sourceSyncStarted[0]
        sourceSyncStarted[0] = true
        if (firstRun) return@LaunchedEffect
        val source = controller.stacks.top(MobileShellTab.Library) as? CompactDestination.Source
            ?: return@LaunchedEffect
        val id = library.sourceId
        if (source.id != id) {
            controller.navigate(CompactDestination.Source(id, sourceTitle(latestSidebar, id)))
        }
    }
    LaunchedEffect(controller.resetToken) {
        // A token of 0 means no reset has happened, so nothing is navigated at start.
        if (controller.resetToken == 0) return@LaunchedEffect
        // Waiting one frame lets the reset show up in the stacks before the top of Library is
        // read.
        withFrameNanos { }
        val id = latestSourceId.value
        val source = controller.stacks.top(MobileShellTab.Library) as? CompactDestination.Source
        // If the top is not a source at all, source?.id is null. That differs from any id, so the
        // current source is pushed in that case too.
        if (source?.id != id) {
            controller.navigate(CompactDestination.Source(id, sourceTitle(latestSidebar, id)))
        }
    }
    val openDestination: (CompactDestination) -> Unit = { destination ->
        navigateToDestination(onSidebarAction, controller, destination)
    }
    val onOpenSource: (String) -> Unit = { id -> openSourceById(openDestination, latestSidebar, id) }
    val latestTags = rememberUpdatedState(tags)
    val latestPreferences = rememberUpdatedState(sidebarPreferences)
    val sidebarHost = LocalSidebarHost.current
    val latestFocusedSource = rememberUpdatedState(sidebarHost?.focusedSourceId)
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnSearchSubmit = rememberUpdatedState(onSearchSubmit)
    val onSubmitSearch: (String) -> Unit = { query -> submitSearch(controller, latestOnSearchSubmit, query) }
    val onOpenItem: (String) -> Unit = { path ->
        openItem(
            onSidebarAction, controller, latestSidebar, latestTags, latestPreferences,
            latestFocusedSource, latestSourceId, syncPromptPending, latestOnBack, path,
        )
    }
    val openRequests = hooks.openRequests
    val latestOnOpenItem = rememberUpdatedState(onOpenItem)
    LaunchedEffect(openRequests) {
        openRequests?.paths?.collect { path ->
            controller.selectTab(MobileShellTab.Library)
            latestOnOpenItem.value(path)
        }
    }
    val onRoutedAction: (SidebarAction) -> Unit = { action ->
        routeSidebarAction(onOpenSource, onSidebarAction, settings, action)
    }
    val actionBus = hooks.actionBus
    val latestRoutedAction = rememberUpdatedState(onRoutedAction)
    DisposableEffect(actionBus) { registerActionHandler(actionBus, latestRoutedAction, this) }
    val onSyncStack: (List<CompactDestination>) -> Unit = { destinations ->
        applySyncStack(onBack, onSidebarAction, destinations)
    }
    val navigateTab: (MobileShellTab, CompactDestination) -> Unit = { tab, destination ->
        openInTab(controller, onSyncStack, tab, destination)
    }
    val latestNavigateTab = rememberUpdatedState(navigateTab)
    val latestRoute = rememberUpdatedState(host.route)
    LaunchedEffect(syncPromptPending.value) {
        if (!syncPromptPending.value) return@LaunchedEffect
        // handled makes only the first true value act. Later emissions are ignored while the
        // collector keeps running until syncPromptPending changes.
        var handled = false
        settings.syncPromptShown.collect { shown ->
            if (!shown || handled) return@collect
            handled = true
            syncPromptPending.value = false
            if (requiresSyncTab(latestRoute.value)) {
                onSidebarAction(SidebarAction.CloseSync)
            }
            if (controller.selectedTab == MobileShellTab.Sync) {
                latestNavigateTab.value(MobileShellTab.Sync, SyncRootItem)
            }
        }
    }
    val onOpenSearch: (String) -> Unit = { query -> openSearchQuery(controller, latestNavigateTab, query) }
    LaunchedEffect(settings) {
        // Seeding with the current value means a request that already exists at start does not
        // open Sync. Only a new value does.
        var lastRequest = settings.syncRequests.value
        settings.syncRequests.collect { request ->
            if (request != lastRequest) {
                lastRequest = request
                latestNavigateTab.value(MobileShellTab.Sync, SyncRootItem)
            }
        }
    }
    LaunchedEffect(library.visualization) {
        if (library.visualization == LibraryVisualization.Graph) {
            graphEverShown.value = true
        }
    }
    val isGraph = library.visualization == LibraryVisualization.Graph
    val graphAlpha = remember { Animatable(if (isGraph) 1.0f else 0.0f) }
    val graphWarmup = remember { GraphWarmup() }
    LaunchedEffect(isGraph) {
        if (isGraph) {
            // The fade to the graph waits for the warm-up, up to 1500 ms, so it does not start on
            // an unready graph. Fading out starts at once.
            graphWarmup.awaitReady(1500L)
        }
        graphAlpha.animateTo(if (isGraph) 1.0f else 0.0f, graphFadeSpec(reduceMotion))
    }
    val revealCount = remember { IntArray(1) }
    val graphVisible = remember(graphAlpha) { derivedStateOf { graphFadedIn(graphAlpha) } }
    val graphHidden by remember(graphAlpha) { derivedStateOf { graphFadedOut(graphAlpha) } }
    // While the graph is shown, the underlying library content is given the Table visualization
    // instead.
    val graphMode = remember(library) {
        if (library.visualization == LibraryVisualization.Graph) {
            library.copy(visualization = LibraryVisualization.Table)
        } else {
            library
        }
    }
    // The graph counts as shown only once Graph mode is on and the fade has reached the visible
    // threshold.
    val showGraph = isGraph && graphVisible.value
    val graphLeaving = !isGraph && graphHidden
    // Once the graph has fully faded out after leaving Graph mode, the graph layer still gets a
    // Graph-mode state rather than the new visualization.
    val graphLibrary = remember(library, graphLeaving) {
        if (!isGraph && graphHidden) library.copy(visualization = LibraryVisualization.Graph) else library
    }
    val pendingState = hooks.pendingCount?.collectAsState()
    val pendingCount = pendingState?.value ?: 0
    val gestures = rememberShellGestures(pullToRefreshEnabled, hooks.refreshEnabled, hooks.onRefresh, hooks.isRefreshing)
    val inspectorState = rememberInspectorState()
    LaunchedEffect(inspectorState.isVisible) {
        if (inspectorState.isVisible) {
            onSearch("inspector")
        }
    }
    val atSyncRoot = displayHost.route == SyncRoute.Root
    val searchSurface = (onLibrarySource || onSearchTab) && !selectionActive
    LaunchedEffect(searchSurface, atSyncRoot) {
        // The inspector is closed whenever the view is neither at the sync root nor a search
        // surface, including while a selection is active.
        if (!atSyncRoot || !searchSurface) {
            inspectorState.hide()
        }
    }
    LaunchedEffect(onSearchTab, searchLoaded) {
        if (onSearchTab && !searchLoaded) {
            onLoadSearch()
        }
    }
    val searchFocusTick = remember { mutableStateOf(0) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    var wasOnSearchTab by remember { mutableStateOf(onSearchTab) }
    LaunchedEffect(onSearchTab) {
        // Each entry to the search tab bumps the tick, so focus can be requested again even when
        // the tab was left and reselected.
        if (onSearchTab) {
            searchFocusTick.value = searchFocusTick.value + 1
        }
        // Leaving the search tab drops focus and the keyboard.
        if (wasOnSearchTab && !onSearchTab) {
            focusManager.clearFocus(true)
            keyboardController?.hide()
        }
        // This is updated after the comparison above, so the comparison sees the previous value.
        wasOnSearchTab = onSearchTab
    }
    LaunchedEffect(onSearchTab) {
        if (onSearchTab) {
            // Entering search always hides the sheet. Hiding the sheet does not reopen anything.
            controller.sheetVisible = false
        }
    }
    LaunchedEffect(controller.sheetVisible) {
        if (controller.sheetVisible) {
            inspectorState.hide()
        }
    }
    val syncPrompt = settings.syncPromptShown.collectAsState()
    val latestSettingsOpen = rememberUpdatedState(settingsOpen.value)
    val latestReveal = rememberUpdatedState(pendingReveal.value)
    val searchText = flow?.collectAsState()
    val backState = remember(controller, inspectorState) {
        derivedStateOf {
            backTarget(controller, inspectorState, syncPrompt, latestSettingsOpen, latestReveal, searchText, searchReturns)
        }
    }
    val canGoBack by remember(backState) { derivedStateOf { hasBackTarget(backState) } }
    val scope = rememberCoroutineScope()
    val latestReduceMotion = rememberUpdatedState(reduceMotion)
    // Android uses the preview back-swipe style. All other platforms follow the finger.
    val swipeStyle = if (LocalCompactPlatform.current == CompactPlatform.Android) {
        CompactBackSwipeStyle.Preview
    } else {
        CompactBackSwipeStyle.Follow
    }
    val backSwipe = remember(backState, controller, swipeStyle) { object : ShellBackSwipe {} }
    ShellBackHandler(canGoBack, backSwipe) {
        handleBack(
            backState, gestureState, scope, inspectorState, controller, settings, searchReturns,
            latestReduceMotion, pendingReveal, onSidebarAction, navigateTab, onBackQuery, atSyncRoot,
        )
    }
    val density = LocalDensity.current
    val ime = WindowInsets.ime
    val imeVisible = remember(ime, density) { derivedStateOf { isImeVisible(ime, density) } }
    val measuredBarHeight = remember { mutableStateOf(0.dp) }
    val navigationBarBottom = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    // An open keyboard wins over everything. After that, a measured bar height is used, and before
    // the first measurement the tab bar height plus the navigation bar inset. For example, a 56 dp
    // bar with a 24 dp inset gives 80 dp.
    val bottomBarHeight = when {
        imeVisible.value -> ShellTheme.dimens.keyboardBarPadding
        measuredBarHeight.value > 0.dp -> measuredBarHeight.value
        else -> TopInset + navigationBarBottom
    }
    // The sheet counts only while it is visible, a library source is open and no selection is
    // active.
    val sheet = controller.sheet?.takeIf { controller.sheetVisible && onLibrarySource && !selectionActive }
    val miniBarState = panelState?.state?.collectAsState()
    val miniBarActive by remember(miniBarState) { derivedStateOf { hasMiniBarContent(miniBarState) } }
    // The mini bar is hidden while the keyboard is up or a sheet is showing.
    val showMiniBar = !imeVisible.value && sheet == null &&
        shouldShowMiniBar(miniBarActive, selectionActive, inspectorState.isVisible)
    val miniBarHeight = remember { mutableStateOf(0.dp) }
    val miniBarGap = ShellTheme.dimens.itemGap
    // The gap is added only once the mini bar has been measured. Before that it takes no space, so
    // content does not jump by the gap alone.
    val miniBarSpace = if (showMiniBar && miniBarHeight.value > 0.dp) miniBarHeight.value + miniBarGap else 0.dp
    val chromeBottom = bottomBarHeight + miniBarSpace
    val inspectorSpace = if (inspectorState.isVisible) inspectorState.height else 0.dp
    val contentBottom = chromeBottom + inspectorSpace
    val showToolbar = onLibrarySource && !selectionActive && sheet == null && !imeVisible.value &&
        !hidesToolbar(librarySource)
    val toolbarMeasured = remember { mutableStateOf(0.dp) }
    val headerReserve = libraryHeaderReserve(
        ShellTheme.dimens.headerHeight + ShellTheme.dimens.searchFieldHeight,
        toolbarMeasured.value,
        ShellTheme.dimens.sectionGap,
    )
    val listBottom = contentBottom + ShellTheme.dimens.listBottomPadding
    val toolbarSpace = if (showToolbar) LibraryToolbarHeight + headerReserve else 0.dp
    val measuredToolbarSpace = if (toolbarMeasured.value > 0.dp) {
        toolbarMeasured.value + ShellTheme.dimens.sectionGap
    } else {
        0.dp
    }
    // The larger of the planned and measured toolbar space is used, so a measured toolbar taller
    // than the estimate is never overlapped.
    val libraryBottom = listBottom + maxOf(toolbarSpace, measuredToolbarSpace)
    val toolbarOffset = chromeBottom + if (toolbarMeasured.value > 0.dp) {
        toolbarMeasured.value + ShellTheme.dimens.sectionGap
    } else {
        0.dp
    }
    val onOpenInspector: () -> Unit = { openInspectorPanel(inspectorState) }
    val onInspect: (Any?) -> Unit = { target -> inspectInPanel(inspectorState, target) }
    val onCloseInspector: () -> Unit = { closeInspectorPanel(inspectorState) }
    val onToggleInspector: () -> Unit = { toggleInspectorPanel(inspectorState) }
    val miniBar: (@Composable (Modifier) -> Unit)? = remember(panelState, miniBarState) {
        if (panelState != null && miniBarState != null) {
            @Composable { barModifier: Modifier -> MobileMiniBar(panelState, miniBarState, barModifier) }
        } else {
            null
        }
    }
    val onReturnFromInspector: () -> Unit = { returnFromInspector(controller, inspectorState, pendingTransition) }
    // Keeps the last source header so it stays visible while the library leaves a source.
    val lastExploreHeader = remember { arrayOfNulls<ExploreHeader>(1) }
    // With no source open, the last built header is reused so it stays on screen while the library
    // leaves the source. It is null until a source has been opened once.
    val exploreHeader = if (librarySource == null) {
        lastExploreHeader[0]
    } else {
        // A source whose parent has no entry on the Library stack falls back to the title
        // "Library".
        val title = stacks.parentOf(librarySource, MobileShellTab.Library)?.title ?: "Library"
        val location = findSource(sidebarModel, librarySource.id)?.location
        val header = remember(librarySource, title, location) {
            ExploreHeader(
                title,
                { openSourceRoot(navigateTab, librarySource) },
                if (librarySource.id == "source:all") librarySource.title else location?.let { shortLocation(it) },
            )
        }
        val filters = remember(sidebarModel, librarySource.id) { exploreFiltersFor(sidebarModel, librarySource.id) }
        val editableId = librarySource.id.takeIf { isEditableSource(sidebarModel, it) }
        val (selection, onSelectionAction) = rememberSourceSelection(
            librarySource.id, sidebarModel, displayHost.route, tags, sidebarPreferences,
            onRoutedAction, dialogActions, onOpenSearch,
        )
        val currentActionBus = hooks.actionBus
        // The header is bound only after the composition commits, so a discarded composition never
        // binds it.
        SideEffect {
            bindExploreHeader(header, editableId, librarySource, selection, onSelectionAction, filters, hooks, currentActionBus)
        }
        lastExploreHeader[0] = header
        header
    }
    val contextMenuState = remember { ContextMenuState() }
    CompositionLocalProvider(
        LocalMobileShellController provides controller,
        LocalContextMenuState provides contextMenuState,
        LocalOpenInspector provides onOpenInspector,
        LocalInspectTarget provides onInspect,
        LocalCloseInspector provides onCloseInspector,
        LocalToggleInspector provides onToggleInspector,
        LocalReturnFromInspector provides onReturnFromInspector,
        LocalMiniBarContent provides miniBar,
        LocalCompactSearchReturns provides searchReturns,
        LocalOpenSource provides onOpenSource,
        LocalOpenItem provides onOpenItem,
        LocalSubmitSearch provides onSubmitSearch,
        LocalSidebarActionBus provides hooks.actionBus,
    ) {
        MobileShellFrameContent(
            modifier, selectionActive, controller, atSyncRoot, panelState, onLibrarySource, library,
            contextMenuState, headerController, sheet, inspectorState, reduceMotion, contentBottom,
            headerReserve, bottomBarHeight, miniBarSpace, miniBarState, miniBarGap, showMiniBar, density,
            sidebarPreferences, pendingCount, activeTab, onSearchBack, onSearchClear, librarySource,
            onSyncStack, host, onSidebarAction, unpaired, settings, chromeBottom, inspectorSpace, hooks,
            tags, onOpenSearch, sidebarModel, onRoutedAction, searchLoaded, onSearchTab, exploreHeader,
            displayHost, sourceHeader, mergeSelection, libraryBottom, headerScroll, chromeBottom,
            graphAlpha, revealCount, showGraph, syncContent, graphMode, graphEverShown, graphVisible,
            showToolbar, graphWarmup, libraryOverlay, graphLibrary, searchFocusTick, libraryRevealRequest,
            searchEmpty, lastNonSourceTop, saveableStateHolder, gestureState, stacks, navigateTab,
            onOpenSettings, onYouRow, toolbarOffset, openDestination, dialogActions, topBarExtra,
            focusRequester, settingsContent, sidebarState, libraryPane, searchPane, syncPane, youPane,
            inspectorPane, graphPane, syncPanel, imeVisible, onVisualization, miniBarHeight,
            measuredBarHeight, settingsOpen, aboutOpen, toolbarMeasured, sheetPane, gestures,
        )
    }
}

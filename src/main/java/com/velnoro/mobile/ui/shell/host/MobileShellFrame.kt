/*
 * Composes the compact phone shell: three bottom tabs (Library, Search, Sync), each with its own
 * page stack held in a ShellHostState, plus the mini bar, the tab bar or selection bar, and
 * overlays for the sheet, the inspector, Settings and About. MobileShellFrame restores the
 * selected tab and the encoded stacks from saveable strings and builds the controller from them.
 * Its effects then keep the controller, the sidebar selection, the Sync & resolve routes, pairing,
 * search and settings in step with one another, and it derives the chrome heights that pad the
 * pages. It hands its callbacks to descendants through composition locals and passes everything
 * else to MobileShellFrameContent, which stacks the layers. Back first asks backTarget, which
 * feeds resolveBackAction, and handleBack then performs the chosen action. Most navigation goes
 * through openInTab, which pops a destination when it is on top, pushes it otherwise, and reports
 * Sync stack changes back to the Sync & resolve workspace.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import com.velnoro.app.ui.shell.compact.library.CompactTrackView
import com.velnoro.app.ui.shell.compact.library.CompactViewSwitch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import com.velnoro.app.ui.shell.compact.library.CompactTabBar
import com.velnoro.app.ui.shell.compact.library.CompactTabUiModel
import com.velnoro.app.ui.shell.compact.library.LibraryIcons
import com.velnoro.player.ui.shell.compact.CompactBackAction
import com.velnoro.player.ui.shell.compact.CompactBackContext
import com.velnoro.player.ui.shell.compact.CompactNavState
import com.velnoro.player.ui.shell.compact.CompactPlatformLargeTitle
import com.velnoro.player.ui.shell.compact.CompactPlatformTopBar
import com.velnoro.player.ui.shell.compact.CompactTopBarTextAction
import com.velnoro.player.ui.shell.compact.CompactTransitions
import com.velnoro.player.ui.shell.compact.LocalCollapsingHeaderState
import com.velnoro.player.ui.shell.compact.MiniPlayerUiModel
import com.velnoro.player.ui.shell.compact.NavigationEvent
import com.velnoro.player.ui.shell.compact.SelectionBar
import com.velnoro.player.ui.shell.compact.CompactSelectionHeader
import com.velnoro.p3.ui.shell.compact.contextmenu.CompactContextMenuHost
import com.velnoro.p3.ui.shell.compact.refresh.compactRefreshable
import com.velnoro.player.ui.shell.compact.collapsingHeaderLayout
import com.velnoro.player.ui.shell.compact.resolveBackAction
import com.velnoro.player.ui.shell.compact.rememberCompactCollapsingHeaderState
import kotlinx.coroutines.CoroutineScope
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
import com.velnoro.player.ui.shell.compact.LibraryHeaderController
import com.velnoro.player.ui.shell.compact.LibraryHeaderScrollConnection
import com.velnoro.player.ui.shell.compact.LocalCompactPlatform
import com.velnoro.player.ui.shell.compact.LocalMiniBarContent
import com.velnoro.p3.ui.shell.compact.contextmenu.ContextMenuState
import com.velnoro.p3.ui.shell.compact.contextmenu.LocalCompactContextMenu
import com.velnoro.player.ui.shell.compact.CompactNavCodec
import com.velnoro.player.ui.shell.compact.MiniBarSource
import com.velnoro.app.ui.shell.compact.explore.ExploreHeader
import com.velnoro.app.ui.shell.compact.library.CompactYouRow
import com.velnoro.app.ui.shell.compact.library.LibraryToolbarHeight
import com.velnoro.app.ui.shell.compact.library.graphFadeSpec
import com.velnoro.app.ui.shell.compact.library.libraryHeaderReserve
import com.velnoro.player.ui.shell.compact.shouldShowMiniBar
import com.velnoro.app.ui.shell.dialogs.CombineDetachListsActions
import com.velnoro.app.ui.shell.dialogs.MergeSourceSelection
import com.velnoro.app.ui.shell.library.LibraryState
import com.velnoro.app.ui.shell.library.LibraryVisualization
import com.velnoro.app.ui.shell.settings.SettingsDestination
import com.velnoro.app.ui.shell.settings.SettingsState
import com.velnoro.app.ui.shell.sidebar.SidebarAction
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.app.ui.shell.sidebar.SidebarPreferences
import com.velnoro.p3.ui.shell.sync.SyncPanelHost
import com.velnoro.p3.ui.shell.sync.SyncRoute
import com.velnoro.p3.ui.shell.sync.SyncState
import com.velnoro.p3.ui.shell.sync.SyncStatus
import com.velnoro.p3.ui.shell.sync.requiresSyncTab
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlin.time.Duration.Companion.milliseconds
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.LocalCollapsingHeaderState
import com.velnoro.player.ui.shell.compact.rememberCompactCollapsingHeaderState
import com.velnoro.app.ui.shell.sidebar.SidebarScopeResolver
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.unit.Constraints
import com.velnoro.player.ui.shell.compact.CompactPage
import com.velnoro.player.ui.shell.compact.CompactShellController
import kotlin.math.max
import com.velnoro.player.ui.shell.compact.MiniPlayerAction
import com.velnoro.player.ui.shell.compact.PlaybackAction
import com.velnoro.player.ui.shell.compact.MiniPlayer
import com.velnoro.app.ui.shell.sidebar.SidebarCounter
import com.velnoro.app.ui.shell.syncresolve.countPositive
import com.velnoro.p3.ui.shell.workspace.WorkspaceState
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.animation.core.rememberTransition
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import com.velnoro.p3.ui.designsystem.tokens.LocalIsDarkProxy
import com.velnoro.player.ui.shell.compact.CompactBackSwipeState

/**
 * The tab bar's height is the fallback for the bottom chrome until the bar reports a measured
 * height. It is added to the navigation bar inset in bottomBarHeight.
 */
private val TopInset = CompactTabBarHeight
/**
 * openInTab treats this destination as the Sync tab's root: navigating to it clears the Sync stack
 * instead of pushing a page. The pending-reveal cleanup checks it against the host's routes rather
 * than against any stack, and its "sync:" id prefix makes hidesToolbar return true.
 */
internal val SyncRootItem = CompactDestination.Tracks(
    itemId = "sync:root",
    label = "Sync",
)
/**
 * The window in refreshReturn: a sheet closed less than 1.5 seconds ago still yields a return
 * point for the tab it was closed on.
 */
private val GraphDelay = 1500.milliseconds

/**
 * Holds the shell's state and effects and renders nothing of its own; all layout happens in
 * MobileShellFrameContent under the composition locals provided at the end. Most lambdas it passes
 * on read their inputs through rememberUpdatedState holders, so long-lived effects and remembered
 * objects call the current callbacks rather than the ones from their first composition.
 */
@Composable
fun MobileShellFrame(
    host: SyncState,
    library: LibraryState,
    sidebarModel: SidebarState,
    loading: Boolean,
    onSidebarAction: (SidebarAction) -> Unit,
    onBack: () -> Unit,
    onSearch: (String) -> Unit,
    dialogActions: CombineDetachListsActions,
    mergeSelection: MergeSourceSelection?,
    tags: List<Tag>,
    modifier: Modifier = Modifier,
    sourceHeader: (@Composable (LibraryState, SidebarState, (String) -> Unit) -> Unit)?,
    libraryOverlay: (@Composable (LibraryState) -> Unit)?,
    libraryPane: @Composable () -> Unit,
    searchPane: @Composable () -> Unit,
    syncPane: @Composable () -> Unit,
    youPane: @Composable (onRow: (CompactYouRow) -> Unit, onLogin: () -> Unit) -> Unit,
    inspectorPane: @Composable () -> Unit,
    sheetPane: @Composable () -> Unit,
    syncContent: @Composable (SyncState, LibraryState, SidebarState) -> Unit,
    topBarExtra: (@Composable () -> Unit)?,
    bottomBarExtra: (@Composable () -> Unit)?,
    settings: SettingsState,
    settingsVisible: Boolean,
    sidebarPreferences: SidebarPreferences,
    sidebarState: AboutState,
    settingsContent: @Composable (SettingsState, AboutState, () -> Unit) -> Unit,
    graphPane: @Composable () -> Unit = {},
    syncPanel: @Composable (LibraryState, SidebarState, SyncPanelHost) -> Unit = { _, _, _ -> },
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
    onSettingsClick: (SettingsDestination) -> Unit = {},
) {
    // A host that passes no hooks gets one MobileShellHooks remembered for the frame's lifetime,
    // so the reads of openRequests, actionBus, pendingCount and the refresh fields below always
    // have an object to read from.
    val hooks = inspector ?: remember { MobileShellHooks() }
    // Attached to the Settings overlay box in MobileShellFrameContent.
    val focusRequester = remember { FocusRequester() }
    // Becomes true the first time the library's visualization is Graph and is passed down to the
    // content.
    val graphEverShown = remember { mutableStateOf(false) }
    // The selected tab is saved by its enum name so it survives state restoration. The effect
    // keyed on the controller's selected tab keeps it current.
    var currentTab by rememberSaveable { mutableStateOf(MobileShellTab.Library.name) }
    // The controller's tab stacks encoded as strings by CompactNavCodec. The snapshotFlow effect
    // below rewrites it on every stack change.
    var savedStacks by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // The controller is remembered without keys, so it is built once from the restored tab and
    // stacks. Later writes to currentTab and savedStacks only feed the next restoration.
    val controller = remember {
        // A saved name that matches no MobileShellTab entry makes valueOf throw; runCatching turns
        // that into the Library tab.
        val tab = runCatching { MobileShellTab.valueOf(currentTab) }.getOrDefault(MobileShellTab.Library)
        ShellHostState(tab, CompactNavCodec.decode(savedStacks))
    }
    // snapshotFlow re-encodes navState whenever a read inside it changes, and it emits only values
    // that differ from the previous one. Each distinct encoding is written to savedStacks.
    LaunchedEffect(controller) {
        snapshotFlow { CompactNavCodec.encode(controller.navState) }.collect { savedStacks = it }
    }
    // One holder serves both tab stacks. CompactTabStack keys each page by sourceLabel, or by
    // "library:root" or "sync:root" for a root, so a page's saved state comes back when it is
    // shown again.
    val saveableStateHolder = rememberSaveableStateHolder()
    // This also runs on first composition, so onSearch hears the restored tab at start. The name
    // is lowercased, e.g. Library reports "library" and Sync reports "sync".
    LaunchedEffect(controller.navState.selectedTab) {
        currentTab = controller.navState.selectedTab.name
        onSearch(controller.navState.selectedTab.name.lowercase())
    }
    LaunchedEffect(controller) {
        // Tab requests published on MobileShellEvents.tabRequests select the requested tab for as
        // long as this controller stays in composition.
        MobileShellEvents.tabRequests.collect { controller.selectTab(it) }
    }
    // A counter passed to the content. Each increment asks the Library root to reveal itself.
    val libraryRevealRequest = remember { mutableIntStateOf(0) }
    LaunchedEffect(controller) {
        // snapshotFlow first emits the rootVersion current at launch; drop(1) skips it, so only
        // later changes count. A change counts only while Library is the selected tab.
        snapshotFlow { controller.rootVersion }.drop(1).collect {
            if (controller.navState.selectedTab == MobileShellTab.Library) libraryRevealRequest.intValue++
        }
    }
    // Runs on first composition and on every change of searchQuery, so the controller also
    // receives a null query.
    LaunchedEffect(searchQuery) { controller.applyExternalQuery(searchQuery) }

    // These values are read again on every recomposition; none of them is remembered.
    val stacks = controller.navState
    val activeTab = stacks.selectedTab
    val selectionActive = controller.drawerOpen
    val libraryTop = stacks.topEntry(MobileShellTab.Library)
    val librarySource = libraryTop as? CompactDestination.Source
    // True only while Library is selected and its top page is a source page. A folder, a list page
    // or the root does not count.
    val onLibrarySource = activeTab == MobileShellTab.Library && librarySource != null
    val onSearchTab = activeTab == MobileShellTab.Search
    // This drives the pairing effect below, which pushes the Pairing page while the host is
    // unpaired.
    val unpaired = host.status == SyncStatus.Unpaired
    val reduceMotion = LocalReduceMotion.current

    // The startup hook runs once each time the frame enters composition, and only if
    // MobileShellStartup.onStart is set.
    LaunchedEffect(Unit) { MobileShellStartup.onStart?.invoke() }

    // Shared with the header controller and with handleBack, which clears backSwipeActive before
    // acting on a back press.
    val gestureState = remember { CompactGestureState() }
    // The constructor arguments only seed the header controller. It is brought up to date on every
    // composition by the update call below.
    val headerController = remember { LibraryHeaderController(onLibrarySource, activeTab, gestureState) }
    // The scroll connection is remembered once, so it reads this holder to see the current value
    // rather than the one captured at creation.
    val atLibraryRoot = rememberUpdatedState(activeTab == MobileShellTab.Library && librarySource == null)
    // The first lambda gives the connection the header controller's scrollBy. The second lets the
    // header collapse only at the Library root while Library is the controller's active tab.
    val headerScroll = remember {
        LibraryHeaderScrollConnection(
            { headerScrollOffset(headerController) },
            { headerCanCollapse(atLibraryRoot, headerController) },
        )
    }
    // Called during composition, so the header controller sees the current tab and source page
    // before anything is drawn.
    headerController.update(onLibrarySource, activeTab, librarySource)
    // Settles the header each time the Library tab moves onto or off a source page. reduceMotion
    // is read once, when the effect launches.
    LaunchedEffect(onLibrarySource) { headerController.settle(onLibrarySource, reduceMotion) }

    // Last library destination that was not a source, kept for the header while a source is open.
    val lastNonSourceTop = remember { arrayOfNulls<CompactDestination>(1) }
    // The array is a holder that recomposition does not observe. It is written during composition
    // with the most recent Library top that is not a source page, and it may hold null, the root.
    if (libraryTop !is CompactDestination.Source) {
        lastNonSourceTop[0] = libraryTop
    }
    // A host whose route requires the Sync tab is shown as a copy whose routes list only
    // SyncRoute.Root. atSyncRoot and the Sync root content read this copy, not host. It is rebuilt
    // only when host changes.
    val displayHost = remember(host) {
        if (requiresSyncTab(host.route)) host.copy(routes = listOf(SyncRoute.Root)) else host
    }
    // Both are written by markReturn. backTarget and handleBack read pendingReveal to offer
    // ReturnToOrigin, and returnFromInspector clears pendingTransition.
    val pendingTransition = remember { mutableStateOf<PendingTransition?>(null) }
    val pendingReveal = remember { mutableStateOf<PendingReveal?>(null) }
    // Search returns record queries as they arrive from flow. Back on the Search tab can step back
    // through them and hands the query of the return it pops to onBackQuery.
    val searchReturns = remember { CompactSearchReturns() }
    LaunchedEffect(flow) {
        // With a null flow nothing is recorded. A new flow object restarts the collection.
        flow?.collect { searchReturns.onQuery(it) }
    }
    LaunchedEffect(controller.navState.selectedTab) {
        // Any selected tab other than Library clears the recorded returns, including at start when
        // the restored tab is not Library.
        if (controller.navState.selectedTab != MobileShellTab.Library) {
            searchReturns.clear()
        }
    }
    // The Sync tab's stack derived from the routes, with Root dropped. For example, [Root,
    // CombineLists] gives [CombineLists].
    val syncStack = remember(host.routes) { syncDestinations(host.routes) }
    var previousRoutes by remember { mutableStateOf<List<SyncRoute>?>(null) }
    LaunchedEffect(host.routes) {
        // previousRoutes is null only on the first run, so before tells a real change of routes
        // apart from the initial value.
        val before = previousRoutes
        previousRoutes = host.routes
        // When replaceStacks reports true, the new top of the Sync stack, if there is one, is
        // marked so back can return to it.
        if (controller.replaceStacks(syncStack)) {
            syncStack.lastOrNull()?.let { markReturn(pendingTransition, pendingReveal, it) }
        }
        // On the first run before is null, so any route that requires the Sync tab selects it. A
        // root reveal is marked only when the routes actually changed and the nested stack is now
        // empty.
        if (host.routes != before && requiresSyncTab(host.route)) {
            if (before != null && syncStack.isEmpty()) {
                markReturn(pendingTransition, pendingReveal, SyncRootItem)
            }
            controller.selectTab(MobileShellTab.Sync)
        }
    }
    // Read by the collector below, which is launched once per controller and must see the routes
    // as they are now.
    val latestRoutes = rememberUpdatedState(host.routes)
    LaunchedEffect(controller) {
        // snapshotFlow first emits the current tab, which equals previousTab, so nothing happens
        // at start.
        var previousTab = controller.navState.selectedTab
        snapshotFlow { controller.navState.selectedTab }.collect { tab ->
            if (previousTab == MobileShellTab.Sync && tab != MobileShellTab.Sync && latestRoutes.value.isNotEmpty()) {
                onSidebarAction(SidebarAction.OpenWorkspace(ShellWorkspace.Library))
            }
            previousTab = tab
        }
    }
    // These two flags draw the Settings and About overlays in MobileShellFrameContent. Both
    // overlays close by clearing their flag.
    val settingsOpen = remember { mutableStateOf(false) }
    val aboutOpen = remember { mutableStateOf(false) }
    val onYouRow: (CompactYouRow) -> Unit = { row ->
        handleYouRow(onSidebarAction, onSettingsClick, settingsOpen, aboutOpen, row)
    }
    val onOpenSettings: () -> Unit = { openSettingsPage(settings, onSettingsClick, settingsOpen) }
    // Set when the host becomes unpaired while Sync is shown and Settings is not open. The prompt
    // effect below waits on it until settings report the prompt as shown.
    val syncPromptPending = remember { mutableStateOf(false) }
    // Keyed on statusChangedAt as well, so a repeated unpaired status with a new timestamp pushes
    // the Pairing page again.
    LaunchedEffect(unpaired, host.statusChangedAt) {
        // Unpaired: the return point is marked before the push, then the Pairing page is pushed
        // onto Library and Library is selected, whichever tab was showing.
        if (unpaired) {
            if (controller.navState.selectedTab == MobileShellTab.Sync && !settingsOpen.value) {
                syncPromptPending.value = true
            }
            markReturn(pendingTransition, pendingReveal, CompactDestination.Pairing)
            controller.pushEntry(CompactDestination.Pairing, MobileShellTab.Library)
            controller.selectTab(MobileShellTab.Library)
        } else {
            // Paired again, or paired from the start: Settings closes, any pending prompt is
            // dropped and the Pairing page is removed from Library's stack.
            settingsOpen.value = false
            syncPromptPending.value = false
            controller.removeEntry(CompactDestination.Pairing, MobileShellTab.Library)
        }
    }
    // Drops a pending reveal once its destination is no longer on any stack.
    LaunchedEffect(controller.navState, pendingReveal.value) {
        // Any change to the stacks or to the reveal itself reruns the check. Having no reveal ends
        // it at once.
        val reveal = pendingReveal.value ?: return@LaunchedEffect
        // The Sync root is on no stack, so it counts as present while the host's last route still
        // requires the Sync tab. An empty routes list counts as absent.
        val stillPresent = if (reveal.destination == SyncRootItem) {
            latestRoutes.value.lastOrNull()?.let { requiresSyncTab(it) } ?: false
        } else {
            // Any other destination counts as present if any tab's stack contains it.
            MobileShellTab.entries.any { tab -> controller.navState.stackFor(tab).contains(reveal.destination) }
        }
        if (!stillPresent) {
            pendingReveal.value = null
        }
    }
    // The two holders below let the effects read the current sidebar selection and model without
    // restarting when those change.
    val latestSourceId = rememberUpdatedState(library.selectedScopeItemId)
    val latestSidebar = rememberUpdatedState(sidebarModel)
    // Library moving onto a source page makes the sidebar select that source. Nothing is sent when
    // the sidebar already has it, which keeps the next effect from pushing it a second time.
    LaunchedEffect(librarySource) {
        val source = librarySource ?: return@LaunchedEffect
        if (source.itemId != latestSourceId.value) {
            onSidebarAction(SidebarAction.SelectLibraryItem(source.itemId))
        }
    }
    // A one-element flag that recomposition does not observe. It lets the effect below skip its
    // launch on first composition.
    val sourceSyncStarted = remember { booleanArrayOf(false) }
    // The reverse direction: a new sidebar selection replaces what Library shows, but only while
    // Library's top is already a source page for a different id.
    LaunchedEffect(library.selectedScopeItemId) {
        val firstRun = !sourceSyncStarted[0]
        sourceSyncStarted[0] = true
        // The first run sees only the initial selection, not a change, so nothing is pushed.
        if (firstRun) return@LaunchedEffect
        val source = controller.navState.topEntry(MobileShellTab.Library) as? CompactDestination.Source
            ?: return@LaunchedEffect
        val id = library.selectedScopeItemId
        if (source.itemId != id) {
            // pushEntry is called without a tab here, unlike most pushes in this file.
            controller.pushEntry(sourceDestination(latestSidebar, id))
        }
    }
    // Zero means the controller has not been reset yet, so nothing is done.
    LaunchedEffect(controller.resetCount) {
        if (controller.resetCount == 0) return@LaunchedEffect
        // Waits for the next frame before the stack is read.
        withFrameNanos { }
        val id = latestSourceId.value
        val source = controller.navState.topEntry(MobileShellTab.Library) as? CompactDestination.Source
        // A null top also differs from the id, so after a reset Library ends on a source page for
        // the selected scope unless its top is already that source.
        if (source?.itemId != id) {
            controller.pushEntry(sourceDestination(latestSidebar, id))
        }
    }
    // Used for opening pages from outside the stacks' own navigation, for example the source pages
    // opened by id through onOpenSource.
    val openDestination: (CompactDestination) -> Unit = { destination ->
        navigateToDestination(onSidebarAction, controller, destination)
    }
    // Provided to descendants as LocalOpenSource.
    val onOpenSource: (String) -> Unit = { id -> openSourceById(openDestination, latestSidebar, id) }
    // These holders let the lambdas below, which descendants keep through composition locals,
    // always call the current values.
    val latestTags = rememberUpdatedState(tags)
    val latestPreferences = rememberUpdatedState(sidebarPreferences)
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnSearchSubmit = rememberUpdatedState(onSearchSubmit)
    // Selects Search before submitting, so the query is handled on the Search tab.
    val onSubmitSearch: (String) -> Unit = { query -> submitSearch(controller, latestOnSearchSubmit, query) }
    // Provided as LocalOpenItem and also called for each path in hooks.openRequests.
    val onOpenItem: (String) -> Unit = { path ->
        openItem(
            onSidebarAction, controller, latestSidebar, latestTags, latestPreferences,
            latestSourceId, syncPromptPending, latestOnBack, path,
        )
    }
    // openRequests is null when the hooks carry none, and the effect then does nothing.
    val openRequests = hooks.openRequests
    val latestOnOpenItem = rememberUpdatedState(onOpenItem)
    LaunchedEffect(openRequests) {
        openRequests?.paths?.collect { path ->
            controller.selectTab(MobileShellTab.Library)
            latestOnOpenItem.value(path)
        }
    }
    // Sidebar actions from the explore header and the action bus are routed here: a library item
    // opens as a page and the settings actions open the overlay.
    val onRoutedAction: (SidebarAction) -> Unit = { action ->
        routeSidebarAction(onOpenSource, onSidebarAction, settings, settingsOpen, action)
    }
    // The action bus comes from the hooks and is also provided to descendants as
    // LocalSidebarActionBus.
    val actionBus = hooks.actionBus
    val latestRoutedAction = rememberUpdatedState(onRoutedAction)
    // Registration is repeated only when the bus object changes. The handler is read through a
    // holder, so recomposition does not need a new registration.
    DisposableEffect(actionBus) { registerActionHandler(actionBus, latestRoutedAction, this) }
    // Tells Sync & resolve what the Sync tab's stack now is after the shell changed it.
    val onSyncStack: (List<CompactDestination>) -> Unit = { destinations ->
        applySyncStack(onBack, onSidebarAction, destinations)
    }
    // The one navigation entry that keeps Sync & resolve in step. openInTab pops the destination
    // when it is on top and otherwise opens it.
    val navigateTab: (MobileShellTab, CompactDestination) -> Unit = { tab, destination ->
        openInTab(controller, onSyncStack, tab, destination)
    }
    // The prompt, settings and search effects are launched once per key, so they read navigateTab
    // and the current route through these holders.
    val latestNavigateTab = rememberUpdatedState(navigateTab)
    val latestRoute = rememberUpdatedState(host.route)
    LaunchedEffect(syncPromptPending.value) {
        // The effect restarts when the flag changes, so clearing it below also cancels this
        // collection.
        if (!syncPromptPending.value) return@LaunchedEffect
        var handled = false
        // Collecting syncPromptShown delivers its current value first. handled makes only the
        // first true value act, and false values are skipped.
        settings.syncPromptShown.collect { shown ->
            if (!shown || handled) return@collect
            handled = true
            syncPromptPending.value = false
            // A host still routed inside Sync & resolve goes back to its Library workspace first.
            if (requiresSyncTab(latestRoute.value)) {
                onSidebarAction(SidebarAction.OpenWorkspace(ShellWorkspace.Library))
            }
            // If Sync is still selected, navigating to SyncRootItem clears the Sync stack and
            // leaves the tab at its root.
            if (controller.navState.selectedTab == MobileShellTab.Sync) {
                latestNavigateTab.value(MobileShellTab.Sync, SyncRootItem)
            }
        }
    }
    // Forwards the query to the controller; the selected tab stays as it is.
    val onOpenSearch: (String) -> Unit = { query -> openSearchQuery(controller, latestNavigateTab, query) }
    LaunchedEffect(settings) {
        // Collecting syncRequests delivers the current value first. Starting from that value
        // ignores it, so only a request made after launch opens the Sync root.
        var lastRequest = settings.syncRequests.value
        // A repeated equal value does nothing. Each different value opens the Sync root once. A
        // new settings object restarts the effect from its current request.
        settings.syncRequests.collect { request ->
            if (request != lastRequest) {
                lastRequest = request
                latestNavigateTab.value(MobileShellTab.Sync, SyncRootItem)
            }
        }
    }
    LaunchedEffect(library.visualization) {
        // Only set to true here. Leaving Graph does not clear the flag.
        if (library.visualization == LibraryVisualization.Graph) {
            graphEverShown.value = true
        }
    }
    val isGraph = library.visualization == LibraryVisualization.Graph
    // The graph layer starts fully shown or fully hidden to match the visualization at first
    // composition, so there is no fade on start.
    val graphAlpha = remember { Animatable(if (isGraph) 1.0f else 0.0f) }
    val graphWarmup = remember { GraphWarmup() }
    // Switching to Graph waits for the warm-up, up to a 1500 ms limit passed to awaitReady, and
    // then fades in. Switching away fades out at once.
    LaunchedEffect(isGraph) {
        if (isGraph) {
            graphWarmup.awaitReady(1500L)
        }
        // A newer isGraph change cancels this effect, so a fade in progress stops where it is and
        // the next one starts from the current alpha.
        graphAlpha.animateTo(if (isGraph) 1.0f else 0.0f, graphFadeSpec(reduceMotion))
    }
    // A single int holder passed to the content.
    val revealCount = remember { IntArray(1) }
    // derivedStateOf means readers recompose only when the result flips: faded in at alpha 0.5 or
    // more, hidden at exactly 0.
    val graphVisible = remember(graphAlpha) { derivedStateOf { graphFadedIn(graphAlpha) } }
    val graphHidden by remember(graphAlpha) { derivedStateOf { graphFadedOut(graphAlpha) } }
    // The library state shown with Graph swapped for Table, so the content under the graph keeps
    // showing a table. A non-graph state passes through unchanged.
    val graphMode = remember(library) {
        if (library.visualization == LibraryVisualization.Graph) {
            library.copy(visualization = LibraryVisualization.Table)
        } else {
            library
        }
    }
    // While a switch to Graph fades in, the source page keeps the table until alpha reaches 0.5.
    // For example, at alpha 0.3 it still shows the list.
    val showGraph = isGraph && graphVisible.value
    // True once graph mode is off and the fade-out has reached 0.
    val graphLeaving = !isGraph && graphHidden
    // After the fade-out completes, the overlay receives a copy marked Graph. During the fade, or
    // while in graph mode, it gets the library as is.
    val graphLibrary = remember(library, graphLeaving) {
        if (!isGraph && graphHidden) library.copy(visualization = LibraryVisualization.Graph) else library
    }
    // Without a pendingCount flow in the hooks the Sync badge count is 0.
    val pendingState = hooks.pendingCount?.collectAsState()
    val pendingCount = pendingState?.value ?: 0
    // Pull to refresh is offered only as rememberShellGestures combines the host's flag with the
    // hooks' refresh fields. PullToSync below reads the result.
    val gestures = rememberShellGestures(pullToRefreshEnabled, hooks.refreshEnabled, hooks.onRefresh, hooks.isRefreshing)
    val inspectorState = rememberInspectorState()
    // Each time the inspector becomes visible, onSearch hears "inspector".
    LaunchedEffect(inspectorState.isVisible) {
        if (inspectorState.isVisible) {
            onSearch("inspector")
        }
    }
    val atSyncRoot = displayHost.route == SyncRoute.Root
    // The surfaces the inspector belongs to: a Library source page or the Search tab, and only
    // while no selection is active.
    val searchSurface = (onLibrarySource || onSearchTab) && !selectionActive
    LaunchedEffect(searchSurface, atSyncRoot) {
        // The inspector is hidden as soon as the Sync state leaves its root or the user leaves
        // those surfaces.
        if (!atSyncRoot || !searchSurface) {
            inspectorState.hide()
        }
    }
    // The search content is asked to load whenever the Search tab is shown and not loaded yet,
    // including after a reload resets searchLoaded.
    LaunchedEffect(onSearchTab, searchLoaded) {
        if (onSearchTab && !searchLoaded) {
            onLoadSearch()
        }
    }
    // Incremented each time the Search tab is entered and passed to the content.
    val searchFocusTick = remember { mutableStateOf(0) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Starts at the tab state of first composition, so a frame restored on Search does not treat
    // its first run as leaving.
    var wasOnSearchTab by remember { mutableStateOf(onSearchTab) }
    LaunchedEffect(onSearchTab) {
        if (onSearchTab) {
            searchFocusTick.value = searchFocusTick.value + 1
        }
        // Leaving the search tab drops focus and the keyboard.
        if (wasOnSearchTab && !onSearchTab) {
            // force = true clears focus even from a field that would otherwise keep it. The
            // keyboard controller may be null, in which case only focus is cleared.
            focusManager.clearFocus(true)
            keyboardController?.hide()
        }
        wasOnSearchTab = onSearchTab
    }
    LaunchedEffect(onSearchTab) {
        if (onSearchTab) {
            // The sheet does not stay open over the Search tab.
            controller.closeModal()
        }
    }
    LaunchedEffect(controller.modalOpen) {
        // The modal and the inspector are not shown together: opening the modal hides the
        // inspector.
        if (controller.modalOpen) {
            inspectorState.hide()
        }
    }
    // The prompt flag is collected here only to feed backTarget. The prompt effect above collects
    // the flow itself.
    val syncPrompt = settings.syncPromptShown.collectAsState()
    val latestSettingsOpen = rememberUpdatedState(settingsOpen.value)
    val latestReveal = rememberUpdatedState(pendingReveal.value)
    val searchText = flow?.collectAsState()
    // Keyed only on the controller and the inspector. The other inputs are passed as State
    // holders, so derivedStateOf still reads their current values.
    val backState = remember(controller, inspectorState) {
        derivedStateOf {
            backTarget(controller, inspectorState, syncPrompt, latestSettingsOpen, latestReveal, searchText, searchReturns)
        }
    }
    // Back stays enabled for every action except LeaveApp. This flag is the first argument of
    // ShellBackHandler.
    val canGoBack by remember(backState) { derivedStateOf { hasBackTarget(backState) } }
    val scope = rememberCoroutineScope()
    val latestReduceMotion = rememberUpdatedState(reduceMotion)
    // Android uses the Preview swipe style; every other platform uses Follow.
    val swipeStyle = if (LocalCompactPlatform.current == CompactPlatform.Android) {
        CompactBackSwipeStyle.Preview
    } else {
        CompactBackSwipeStyle.Follow
    }
    // The back swipe object is rebuilt whenever the back state, controller or swipe style changes.
    val backSwipe = remember(backState, controller, swipeStyle) { object : ShellBackSwipe {} }
    ShellBackHandler(canGoBack, backSwipe) {
        // handleBack reads backState again when back fires, so it acts on the action current at
        // that moment, not the one when the handler was built.
        handleBack(
            backState, gestureState, scope, inspectorState, controller, settings, searchReturns,
            latestReduceMotion, pendingReveal, onSidebarAction, navigateTab, onBackQuery, atSyncRoot, settingsOpen,
        )
    }
    val density = LocalDensity.current
    val ime = WindowInsets.ime
    // The keyboard counts as visible while its bottom inset is above 0 pixels, checked by
    // isImeVisible.
    val imeVisible = remember(ime, density) { derivedStateOf { isImeVisible(ime, density) } }
    // Written by the tab bar's onSizeChanged. It stays 0.dp until the bar has been measured.
    val measuredBarHeight = remember { mutableStateOf(0.dp) }
    val navigationBarBottom = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    // With the keyboard up the chrome takes only keyboardBarPadding. Otherwise it takes the
    // measured tab bar height, and before the first measurement the tab bar height plus the
    // navigation bar inset, e.g. 24dp of inset adds 24dp.
    val bottomBarHeight = when {
        imeVisible.value -> ShellTheme.dimens.keyboardBarPadding
        measuredBarHeight.value > 0.dp -> measuredBarHeight.value
        else -> TopInset + navigationBarBottom
    }
    // Unit works as a flag here: non-null only while the modal is open on a Library source page
    // with no selection active, and then sheetPane is drawn.
    val sheet = Unit.takeIf { controller.modalOpen && onLibrarySource && !selectionActive }
    // Null without a panel source, which also makes miniBar below null.
    val miniBarState = panelState?.state?.collectAsState()
    val miniBarActive by remember(miniBarState) { derivedStateOf { hasMiniBarContent(miniBarState) } }
    // The mini bar hides while the keyboard is up or the sheet shows. Otherwise shouldShowMiniBar
    // decides from its content, the selection and the inspector.
    val showMiniBar = !imeVisible.value && sheet == null &&
        shouldShowMiniBar(miniBarActive, selectionActive, inspectorState.isVisible)
    val miniBarHeight = remember { mutableStateOf(0.dp) }
    val miniBarGap = ShellTheme.dimens.itemGap
    // Counts only once the mini bar has been measured. For example, a 64dp bar with an 8dp gap
    // reserves 72dp; before measurement it reserves 0.
    val miniBarSpace = if (showMiniBar && miniBarHeight.value > 0.dp) miniBarHeight.value + miniBarGap else 0.dp
    // The pages are padded by chromeBottom. With a 72dp mini bar space over an 80dp tab bar, that
    // is 152dp. A visible inspector adds its height, e.g. 300dp more gives 452dp of content
    // bottom.
    val chromeBottom = bottomBarHeight + miniBarSpace
    val inspectorSpace = if (inspectorState.isVisible) inspectorState.height else 0.dp
    val contentBottom = chromeBottom + inspectorSpace
    // The library toolbar shows only on a source page with no selection, no sheet and no keyboard,
    // and never on "sync:" sources.
    val showToolbar = onLibrarySource && !selectionActive && sheet == null && !imeVisible.value &&
        !hidesToolbar(librarySource)
    // Holds the toolbar's measured height. It stays at 0.dp until a measurement is written.
    val toolbarMeasured = remember { mutableStateOf(0.dp) }
    // The header reserve combines the header and search field heights, the measured toolbar and
    // the section gap.
    val headerReserve = libraryHeaderReserve(
        ShellTheme.dimens.headerHeight + ShellTheme.dimens.searchFieldHeight,
        toolbarMeasured.value,
        ShellTheme.dimens.sectionGap,
    )
    val listBottom = contentBottom + ShellTheme.dimens.listBottomPadding
    // A reserved size while the toolbar is shown and a measured size once it has been measured.
    val toolbarSpace = if (showToolbar) LibraryToolbarHeight + headerReserve else 0.dp
    val measuredToolbarSpace = if (toolbarMeasured.value > 0.dp) {
        toolbarMeasured.value + ShellTheme.dimens.sectionGap
    } else {
        0.dp
    }
    // The list bottom keeps whichever reservation is larger. For example, 56dp measured plus a
    // 16dp gap gives 72dp, and it wins over a smaller reserved toolbarSpace.
    val libraryBottom = listBottom + maxOf(toolbarSpace, measuredToolbarSpace)
    // The toolbar sits above the chrome plus its own measured height and gap. Before measurement
    // it sits right on the chrome.
    val toolbarOffset = chromeBottom + if (toolbarMeasured.value > 0.dp) {
        toolbarMeasured.value + ShellTheme.dimens.sectionGap
    } else {
        0.dp
    }
    // These five callbacks are provided to descendants as composition locals and all act on the
    // same inspector state.
    val onOpenInspector: () -> Unit = { openInspectorPanel(inspectorState) }
    val onInspect: (Any?) -> Unit = { target -> inspectInPanel(inspectorState, target) }
    val onCloseInspector: () -> Unit = { closeInspectorPanel(inspectorState) }
    val onToggleInspector: () -> Unit = { toggleInspectorPanel(inspectorState) }
    // Remembered on the panel and its state, so the composable lambda stays the same object across
    // recompositions. It is null when either input is missing.
    val miniBar: (@Composable (Modifier) -> Unit)? = remember(panelState, miniBarState) {
        if (panelState != null && miniBarState != null) {
            @Composable { barModifier: Modifier -> MobileMiniBar(panelState, miniBarState, barModifier) }
        } else {
            null
        }
    }
    // Hides the inspector, closes the modal and drops the pending transition.
    val onReturnFromInspector: () -> Unit = { returnFromInspector(controller, inspectorState, pendingTransition) }
    // Keeps the last source header so it stays visible while the library leaves a source.
    val lastExploreHeader = remember { arrayOfNulls<ExploreHeader>(1) }
    // Off a source page the header last built for a source is reused, so it stays visible while
    // Library leaves the page. Before any source has been opened it is null.
    val exploreHeader = if (librarySource == null) {
        lastExploreHeader[0]
    } else {
        // The header's title names the page under the source on Library's stack, or "Library" when
        // nothing is under it.
        val title = stacks.previousEntry(librarySource, MobileShellTab.Library)?.label ?: "Library"
        val location = sourceLocation(sidebarModel, librarySource.itemId)
        // Remembered on the source, title and location. Its mutable parts are rebound on every
        // composition by the SideEffect below.
        val header = remember(librarySource, title, location) {
            ExploreHeader(
                title,
                { openSourceRoot(navigateTab, librarySource) },
                if (librarySource.itemId == "source:all") librarySource.label else location?.let { shortLocation(it) },
            )
        }
        // The filters are recomputed only when the sidebar model or the source id changes.
        val filters = remember(sidebarModel, librarySource.itemId) { exploreFiltersFor(sidebarModel, librarySource.itemId) }
        // Non-null only for a source that isEditableSource accepts.
        val editableId = librarySource.itemId.takeIf { isEditableSource(sidebarModel, it) }
        val (selection, onSelectionAction) = rememberSourceSelection(
            librarySource.itemId, sidebarModel, displayHost.route, tags, sidebarPreferences,
            onRoutedAction, dialogActions, onOpenSearch,
        )
        val currentActionBus = hooks.actionBus
        // SideEffect runs after the composition is applied, so the header's fields are written
        // only for a composition that took effect.
        SideEffect {
            bindExploreHeader(header, editableId, librarySource, selection, onSelectionAction, filters, hooks, currentActionBus)
        }
        // Written during composition, so the next composition off a source page reuses this
        // header.
        lastExploreHeader[0] = header
        header
    }
    val contextMenuState = remember { ContextMenuState() }
    // Descendants reach the controller, the context menu, the inspector callbacks, the mini bar,
    // search returns and the open and submit callbacks through these locals. The last three fix
    // the chrome as compact and not expanded.
    CompositionLocalProvider(
        LocalShellHostState provides controller,
        LocalCompactContextMenu provides contextMenuState,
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
        LocalShellChrome provides ShellChrome.Compact,
        LocalShellIsCompact provides true,
        LocalShellIsExpanded provides false,
    ) {
        // The arguments are positional and must match MobileShellFrameContent's order exactly.
        // chromeBottom fills both its chromeBottom and its toolbarBottom parameter.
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

/**
 * Four built-in scope ids have fixed titles. Every other id takes the resolved scope's title, and
 * a blank title becomes "Library".
 */
fun sidebarLabel(
    state: SidebarState,
    scopeId: String,
): String = when (scopeId) {
    "capture:all" -> "Captured"
    "inbox:all" -> "Chorus feed"
    "hidden:tracks" -> "Hidden tracks"
    "source:all" -> "All tracks"
    else -> SidebarScopeResolver.resolveScope(state, scopeId).title.ifBlank { "Library" }
}

/**
 * True for the capture and inbox scopes and for any "capture:provider:" id. A null receiver gives
 * false.
 */
private fun CompactDestination.Tracks?.isCaptureOrInbox(): Boolean =
    this != null &&
        (itemId == "capture:all" || itemId == "inbox:all" || itemId.startsWith("capture:provider:"))

@Composable
private fun CompactSearchEverywherePage(
    isActive: Boolean,
    tabBarHeight: Dp,
    content: @Composable () -> Unit,
) {
    // The page's background tone comes from the contrast theme's primary palette.
    val p1Background = DesignColors.ContrastTheme.ContrastPrimary.tone1

    // zIndex 0.5f draws this page above siblings at the default zIndex of 0 within the same
    // parent.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(0.5f)
            .then(
                if (!isActive) {
                    // Inactive: measured at zero size and hidden from semantics.
                    Modifier
                        .layout { measurable, constraints ->
                            measurable.measure(constraints)
                            // The content is still measured, so its layout state is kept, but the
                            // page reports 0 by 0 and so takes no space.
                            layout(0, 0) {}
                        }
                        .clearAndSetSemantics {}
                } else {
                    Modifier
                },
            )
            .background(p1Background)
            .compactTopInsetPadding()
            .windowInsetsPadding(WindowInsets.ime.only(WindowInsetsSides.Bottom))
            .testTag("ui-shell:shell:compact-page:search-everywhere"),
    ) {
        // Pages inside read the tab bar height from LocalCompactTabBarHeight.
        CompositionLocalProvider(LocalCompactTabBarHeight provides tabBarHeight) {
            content()
        }
    }
}

@Composable
private fun CompactSyncResolvePage(
    content: @Composable () -> Unit,
) {
    // A full-size box that only adds the sync resolve test tag around the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("ui-shell:shell:compact-page:sync-resolve"),
    ) {
        content()
    }
}

/**
 * Hosts a nested sync resolve page with its own collapsing header state from
 * `rememberCompactCollapsingHeaderState()`. Two slots:
 *   - [LocalCollapsingHeaderState] is provided for [content] and [body].
 *   - [body] is composed inside a [Box] that carries `Modifier.nestedScroll(state.connection)`.
 */
@Composable
private fun CompactNestedSyncResolvePage(
    content: @Composable () -> Unit,
    body: @Composable () -> Unit,
    testTag: String,
) {
    // One collapsing header state per nested page, shared by the header content and the body, so
    // scrolling the body collapses that header.
    val state = rememberCompactCollapsingHeaderState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag(testTag),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CompositionLocalProvider(LocalCollapsingHeaderState provides state) {
            content()
        }
        // weight(1f) gives the body the height left under the header content, and nestedScroll
        // feeds its scrolls into the shared state's connection.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .nestedScroll(state.connection),
        ) {
            CompositionLocalProvider(LocalCollapsingHeaderState provides state) {
                body()
            }
        }
    }
}

/**
 * Only the two resolve workspaces become Sync pages. Every other workspace is dropped.
 */
private fun List<ShellWorkspace>.toCompactItems(): List<CompactDestination> = this
    .mapNotNull { workspace ->
        when (workspace) {
            ShellWorkspace.ResolveDuplicates -> CompactDestination.ResolveDuplicates
            ShellWorkspace.CombineLists -> CompactDestination.CombineLists
            else -> null
        }
    }

// ── The frame's helpers: navigation between the tabs' stacks, back, and the explore header ──

private fun headerScrollOffset(controller: LibraryHeaderController): (Float) -> Float = controller::scrollBy

/** The header collapses with the list only at the Library root. */
private fun headerCanCollapse(atLibraryRoot: State<Boolean>, controller: LibraryHeaderController): Boolean =
    atLibraryRoot.value && controller.activeTab == MobileShellTab.Library

/** The Sync tab's pages for the open routes of Sync & resolve: its nested steps (the root is the tab itself). */
private fun syncDestinations(routes: List<SyncRoute>): List<CompactDestination> = routes.mapNotNull {
    // Each nested route maps to its page. Root maps to no page, since the Sync tab's root is the
    // tab itself.
    when (it) {
        SyncRoute.ResolveDuplicates -> CompactDestination.ResolveDuplicates
        SyncRoute.CombineLists -> CompactDestination.CombineLists
        SyncRoute.Root -> null
    }
}

/** A source page for the sidebar's item [id], titled as the sidebar names it. */
private fun sourceDestination(sidebar: State<SidebarState>, id: String): CompactDestination.Source {
    // The same label serves as both title fields of the source destination.
    val title = sidebarLabel(sidebar.value, id)
    return CompactDestination.Source(id, title, title)
}

private fun handleYouRow(
    onSidebarAction: (SidebarAction) -> Unit,
    onSettingsClick: (SettingsDestination) -> Unit,
    settingsOpen: MutableState<Boolean>,
    aboutOpen: MutableState<Boolean>,
    row: CompactYouRow,
) {
    // Settings, Backup and Support open the settings overlay, each selecting its page first. About
    // and Help & feedback only open the About overlay.
    when (row) {
        CompactYouRow.Settings -> {
            // The Settings row sends the sidebar action and also opens the overlay here.
            onSidebarAction(SidebarAction.OpenSettingsDialog)
            settingsOpen.value = true
        }
        CompactYouRow.Backup -> {
            onSettingsClick(SettingsDestination.Database)
            settingsOpen.value = true
        }
        CompactYouRow.Support -> {
            onSettingsClick(SettingsDestination.Subscription)
            settingsOpen.value = true
        }
        CompactYouRow.About, CompactYouRow.HelpFeedback -> aboutOpen.value = true
    }
}

private fun openSettingsPage(
    settings: SettingsState,
    onSettingsClick: (SettingsDestination) -> Unit,
    settingsOpen: MutableState<Boolean>,
) {
    // Loading begins before the Library2 page is selected and the overlay opens.
    settings.viewModel.beginLoading()
    onSettingsClick(SettingsDestination.Library2)
    settingsOpen.value = true
}

/** Opens [destination] on the Library tab; a source also becomes the sidebar's selection. */
private fun navigateToDestination(
    onSidebarAction: (SidebarAction) -> Unit,
    controller: ShellHostState,
    destination: CompactDestination,
) {
    // Only a source also moves the sidebar's selection. Other destinations are pushed without
    // touching it.
    if (destination is CompactDestination.Source) {
        onSidebarAction(SidebarAction.SelectLibraryItem(destination.itemId))
    }
    // Pushed onto Library and then Library is selected, so the page shows even when another tab
    // was active.
    controller.pushEntry(destination, MobileShellTab.Library)
    controller.selectTab(MobileShellTab.Library)
}

private fun openSourceById(
    openDestination: (CompactDestination) -> Unit,
    sidebar: State<SidebarState>,
    id: String,
) = openDestination(sourceDestination(sidebar, id))

/**
 * Submitting a search always moves to the Search tab first.
 */
private fun submitSearch(controller: ShellHostState, onSearchSubmit: State<(String) -> Unit>, query: String) {
    controller.selectTab(MobileShellTab.Search)
    onSearchSubmit.value(query)
}

/** Opens a library path (a source, folder or list id) as a page on the Library tab, selecting it in the sidebar. */
private fun openItem(
    onSidebarAction: (SidebarAction) -> Unit,
    controller: ShellHostState,
    sidebar: State<SidebarState>,
    tags: State<List<Tag>>,
    preferences: State<SidebarPreferences>,
    sourceId: State<String>,
    syncPromptPending: MutableState<Boolean>,
    onBack: State<() -> Unit>,
    path: String,
) {
    // Opening an item drops a sync prompt that was still waiting.
    syncPromptPending.value = false
    // The sidebar is told only when the path differs from its current selection.
    if (path != sourceId.value) onSidebarAction(SidebarAction.SelectLibraryItem(path))
    // Any path, whether a source, folder or list, is pushed as a source page titled by
    // sidebarLabel.
    controller.pushEntry(sourceDestination(sidebar, path), MobileShellTab.Library)
}

/** A library item opens as a page; Settings opens over the shell, its pages loading. */
private fun routeSidebarAction(
    onOpenSource: (String) -> Unit,
    onSidebarAction: (SidebarAction) -> Unit,
    settings: SettingsState,
    settingsOpen: MutableState<Boolean>,
    action: SidebarAction,
) {
    // Library items become pages through onOpenSource, not plain sidebar actions. The three
    // settings actions go to the host and open the overlay with its pages loading. Everything else
    // goes to the host unchanged.
    when (action) {
        is SidebarAction.SelectLibraryItem -> onOpenSource(action.itemId)
        SidebarAction.OpenSettingsDialog, SidebarAction.OpenAddSourceSettings, SidebarAction.OpenAddFileSource -> {
            onSidebarAction(action)
            settings.viewModel.beginLoading()
            settingsOpen.value = true
        }
        else -> onSidebarAction(action)
    }
}

/**
 * The Sync tab's stack changed in the shell (a page opened or went back): Sync & resolve follows, opening
 * the nested step on top or going back to its root.
 */
private fun applySyncStack(
    onBack: () -> Unit,
    onSidebarAction: (SidebarAction) -> Unit,
    destinations: List<CompactDestination>,
) {
    // Only the top page decides. For example, [ResolveDuplicates] opens that workspace, while an
    // empty stack, after going back to the root, calls onBack.
    when (destinations.lastOrNull()) {
        CompactDestination.ResolveDuplicates -> onSidebarAction(SidebarAction.OpenWorkspace(ShellWorkspace.ResolveDuplicates))
        CompactDestination.CombineLists -> onSidebarAction(SidebarAction.OpenWorkspace(ShellWorkspace.CombineLists))
        else -> onBack()
    }
}

/**
 * Goes to [destination] on [tab]: back from it when it is the page on top, else to it (back down the stack
 * to it, or pushed). The sync root is the Sync tab itself. Sync & resolve follows the Sync tab's stack.
 */
private fun openInTab(
    controller: ShellHostState,
    onSyncStack: (List<CompactDestination>) -> Unit,
    tab: MobileShellTab,
    destination: CompactDestination,
) {
    // The Sync root removes every entry on the Sync stack and selects Sync. Sync & resolve hears
    // of it only if at least one page was actually removed.
    if (destination == SyncRootItem) {
        val popped = controller.navState.stackFor(MobileShellTab.Sync)
        popped.forEach { controller.removeEntry(it, MobileShellTab.Sync) }
        controller.selectTab(MobileShellTab.Sync)
        if (popped.isNotEmpty()) onSyncStack(emptyList())
        return
    }
    // A destination already on top is removed, which is how back buttons pop a page. For example,
    // with Library at [Source(a)], navigating to Source(a) pops it back to the root.
    if (controller.navState.topEntry(tab) == destination) {
        controller.removeEntry(destination, tab)
    } else {
        controller.pushEntry(destination, tab)
    }
    controller.selectTab(tab)
    // After any change on the Sync tab, Sync & resolve gets the whole new stack.
    if (tab == MobileShellTab.Sync) onSyncStack(controller.navState.stackFor(MobileShellTab.Sync))
}

private fun openSearchQuery(
    controller: ShellHostState,
    navigateTab: State<(MobileShellTab, CompactDestination) -> Unit>,
    query: String,
) {
    // Only forwards the query to the controller; no tab is selected here.
    controller.applyExternalQuery(query)
}

/**
 * The graph counts as shown once its fade has reached half opacity.
 */
private fun graphFadedIn(alpha: Animatable<Float, AnimationVector1D>): Boolean = alpha.value >= 0.5f

/**
 * The graph counts as hidden only at alpha 0 exactly, i.e. after the fade-out finishes.
 */
private fun graphFadedOut(alpha: Animatable<Float, AnimationVector1D>): Boolean = alpha.value <= 0f

/** What back does now, in [resolveBackAction]'s order. */
private fun backTarget(
    controller: ShellHostState,
    inspectorState: InspectorState,
    syncPrompt: State<Boolean>,
    settingsOpen: State<Boolean>,
    reveal: State<PendingReveal?>,
    searchText: State<String>?,
    searchReturns: CompactSearchReturns,
): CompactBackAction {
    // The details sheet counts as open when either the modal or the inspector shows.
    val nav = controller.navState
    val top = nav.currentStack().lastOrNull()
    // The player, the queue and an expanded sheet are always reported as closed, so
    // resolveBackAction never chooses their actions from this context.
    return resolveBackAction(
        CompactBackContext(
            selectedTab = nav.selectedTab,
            detailsSheetOpen = controller.modalOpen || inspectorState.isVisible,
            selectionModeActive = controller.drawerOpen,
            stackDepth = nav.currentStack().size,
            settingsPageOpen = settingsOpen.value,
            playerOpen = false,
            queueOpen = false,
            returnsToOrigin = reveal.value != null && reveal.value?.destination != top &&
                nav.stackFor(nav.selectedTab).contains(reveal.value?.destination),
            detailsSheetExpanded = false,
            searchReturnPending = nav.selectedTab == MobileShellTab.Search && searchText != null &&
                searchReturns.canReturn(searchText.value),
        ),
    )
}

/**
 * Every action except LeaveApp keeps back inside the shell.
 */
private fun hasBackTarget(backState: State<CompactBackAction>): Boolean =
    backState.value != CompactBackAction.LeaveApp

private fun handleBack(
    backState: State<CompactBackAction>,
    gestureState: CompactGestureState,
    scope: CoroutineScope,
    inspectorState: InspectorState,
    controller: ShellHostState,
    settings: SettingsState,
    searchReturns: CompactSearchReturns,
    reduceMotion: State<Boolean>,
    pendingReveal: MutableState<PendingReveal?>,
    onSidebarAction: (SidebarAction) -> Unit,
    navigateTab: (MobileShellTab, CompactDestination) -> Unit,
    onBackQuery: (String) -> Unit,
    atSyncRoot: Boolean,
    settingsOpen: MutableState<Boolean>,
) {
    // Any back swipe in progress is marked finished before the action runs.
    gestureState.backSwipeActive = false
    when (backState.value) {
        // Both the inspector and the modal close, since either one counts as the details sheet.
        CompactBackAction.CloseSheet -> {
            inspectorState.hide()
            controller.closeModal()
        }
        // Selection mode ends through the same event path as the selection bar's own exit.
        CompactBackAction.ExitSelectionMode -> controller.dispatchEvent(com.velnoro.player.ui.shell.compact.SelectionBarAction.Exit)
        // Back from a settings page goes to their list; from the list it closes Settings.
        CompactBackAction.SettingsBackToList -> {
            // detailVisibleFlow's value is read before backToList, and settingsOpen is cleared
            // only when that earlier value was true.
            val listShown = settings.viewModel.detailVisibleFlow().value
            settings.viewModel.backToList()
            if (listShown) settingsOpen.value = false
        }
        // The most recent return is popped and its query handed to onBackQuery. With no return
        // left, nothing happens.
        CompactBackAction.ReturnFromSearch -> searchReturns.pop()?.let { onBackQuery(it.query) }
        CompactBackAction.ReturnToOrigin -> {
            // The reveal is cleared before navigating, so the back state no longer offers
            // ReturnToOrigin. The destination is not on top here, so openInTab opens it rather
            // than popping it.
            val destination = pendingReveal.value?.destination ?: return
            pendingReveal.value = null
            navigateTab(controller.navState.selectedTab, destination)
        }
        // Passing the top entry to navigateTab makes openInTab pop it, and on Sync it also tells
        // Sync & resolve of the shorter stack.
        CompactBackAction.PopStack -> {
            val tab = controller.navState.selectedTab
            val top = controller.navState.topEntry(tab) ?: return
            navigateTab(tab, top)
        }
        // The other tabs' back from their root goes to Library.
        CompactBackAction.GoToLibrary -> controller.selectTab(MobileShellTab.Library)
        // Nothing is done for these actions here.
        CompactBackAction.CloseQueue, CompactBackAction.ClosePlayer, CompactBackAction.LeaveApp -> Unit
    }
}

/**
 * Any positive bottom inset in pixels counts as a visible keyboard.
 */
private fun isImeVisible(ime: WindowInsets, density: Density): Boolean = ime.getBottom(density) > 0

/** The sync root and the pairing page show no library toolbar. */
private fun hidesToolbar(source: CompactDestination.Source?): Boolean = source?.itemId?.startsWith("sync:") == true

private fun returnFromInspector(
    controller: ShellHostState,
    inspectorState: InspectorState,
    pendingTransition: MutableState<PendingTransition?>,
) {
    // The inspector and the modal close together, and the pending transition is dropped.
    inspectorState.hide()
    controller.closeModal()
    pendingTransition.value = null
}

/** The first location of the source's own summary (a folder's path), if it has one. */
private fun sourceLocation(sidebar: SidebarState, id: String): String? =
    (sidebar as? SidebarState.Ready)?.sourceInspectorSummaries?.get(id)?.locations?.firstOrNull()?.label

/** A path's last two segments, e.g. "…/Music/Techno" for "/home/me/Music/Techno". */
private fun shortLocation(location: String): String {
    // Both slash kinds separate segments, and trailing separators and empty pieces are dropped.
    // For example, "/home/me/Music/Techno" gives [home, me, Music, Techno].
    val parts = location.trimEnd('/', '\\').split('/', '\\').filter { it.isNotEmpty() }
    // Paths of at most two segments are returned unchanged, trailing slash included. Longer ones
    // keep the last two, e.g. "…/Music/Techno".
    return if (parts.size <= 2) location else "…/" + parts.takeLast(2).joinToString("/")
}

/** Back from a source page to the page under it, as its header's title leads. */
private fun openSourceRoot(
    navigateTab: (MobileShellTab, CompactDestination) -> Unit,
    source: CompactDestination.Source,
) = navigateTab(MobileShellTab.Library, source)

/** The source's lists, tags and locations, by name, that its page can be narrowed to. */
private fun exploreFiltersFor(sidebar: SidebarState, id: String): List<String> {
    // A sidebar that is not Ready, or a source with no summary, gives no filters.
    val summary = (sidebar as? SidebarState.Ready)?.sourceInspectorSummaries?.get(id) ?: return emptyList()
    // The filters are listed as the playlists' labels, then the tags', then the locations'.
    return (summary.playlists + summary.tags + summary.locations).map { it.label }
}

/** A source with its own summary (a connected source) can be edited from its page. */
private fun isEditableSource(sidebar: SidebarState, id: String): Boolean =
    (sidebar as? SidebarState.Ready)?.sourceInspectorSummaries?.get(id)?.source != null

/**
 * The source's scope as its page shows it (title, description, count) and the actions on it: sidebar actions
 * go through the shell's routing.
 */
@Composable
private fun rememberSourceSelection(
    sourceId: String,
    sidebar: SidebarState,
    route: SyncRoute?,
    tags: List<Tag>,
    preferences: SidebarPreferences,
    onRoutedAction: (SidebarAction) -> Unit,
    dialogActions: CombineDetachListsActions,
    onOpenSearch: (String) -> Unit,
): Pair<Any?, (Any) -> Unit> {
    // The scope is resolved again only when the sidebar model or the source id changes.
    val selection = remember(sidebar, sourceId) { SidebarScopeResolver.resolveScope(sidebar, sourceId) }
    val latestRouted = rememberUpdatedState(onRoutedAction)
    // Remembered on dialogActions only. onOpenSearch is captured when the lambda is built, while
    // routed actions are read through the latest-value holder.
    val onAction: (Any) -> Unit = remember(dialogActions) {
        { action ->
            when (action) {
                is SidebarAction -> latestRouted.value(action)
                is String -> onOpenSearch(action)
            }
        }
    }
    return selection to onAction
}

private fun bindExploreHeader(
    header: ExploreHeader,
    editableId: String?,
    source: CompactDestination.Source,
    selection: Any?,
    onSelectionAction: (Any) -> Unit,
    filters: List<String>,
    hooks: MobileShellHooks,
    actionBus: SidebarActionBus,
) {
    // The source argument plays no part in the assignments below. Only these four fields of the
    // remembered header change.
    header.editableId = editableId
    header.selection = selection
    header.onSelectionAction = onSelectionAction
    header.filters = filters
}

/** Root of the shell frame: a full-size box on the surface background. */
@Composable
private fun ShellFrameRoot(
    modifier: Modifier,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    // BoxWithConstraints lets the content read the frame's size constraints.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(DesignColors.Background.Neutral.surface)
            .testTag("ui-shell:shell"),
        content = content,
    )
}

/**
 * The animated page stack of one bottom-nav tab. Each destination's saveable
 * state is keyed by its label, or by [fallbackKey] when it has none.
 */
@Composable
private fun CompactTabStack(
    tab: MobileShellTab,
    destination: CompactDestination?,
    shellHostState: ShellHostState,
    holder: SaveableStateHolder,
    fallbackKey: String,
    modifier: Modifier = Modifier,
    content: @Composable (CompactDestination?) -> Unit,
) {
    // With reduced motion, transitions crossfade instead of sliding.
    val reducedMotion = LocalReduceMotion.current
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        AnimatedContent(
            targetState = destination,
            transitionSpec = {
                run {
                    // The stack is read when the transition is set up, i.e. after the navigation
                    // change, so a popped page is no longer in it.
                    val stack = shellHostState.navState.stackFor(tab)
                    val target = targetState
                    val initial = initialState
                    // Forward when the new destination sits deeper in the tab's stack.
                    val forward = when {
                        // Back to the root (null) always animates backward, and leaving the root
                        // for a page always forward.
                        target == null -> false
                        initial == null -> true
                        else -> {
                            // For example, with [A, B, C], going from B to C finds B at 1 and C at
                            // 2, so the move is forward. Going back from C after its pop finds C
                            // at -1, so the move is backward.
                            val targetIndex = stack.indexOf(target)
                            val initialIndex = stack.indexOf(initial)
                            initialIndex in 0 until targetIndex
                        }
                    }
                    // The direction and the crossfade flag pick the content transform.
                    CompactTransitions.buildContentTransform(
                        forward = forward,
                        crossfade = reducedMotion,
                    )
                }
            },
        ) { target ->
            val key = target?.let { sourceLabel(it) } ?: fallbackKey
            // Each page keeps its state under its sourceLabel key, e.g. "source:abc", while the
            // root uses fallbackKey.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(DesignColors.Background.Neutral.surface),
                contentAlignment = Alignment.TopStart,
            ) {
                // The state is restored whenever a page with the same key is shown again.
                holder.SaveableStateProvider(key) {
                    content(target)
                }
            }
        }
    }
}

/**
 * The prefixes keep a source, a folder and a tracks page with the same id under different keys.
 * Every other destination is keyed by its label.
 */
private fun sourceLabel(destination: CompactDestination): String = when (destination) {
    is CompactDestination.Source -> "source:${destination.itemId}"
    is CompactDestination.Folder -> "folder:${destination.itemId}"
    is CompactDestination.Tracks -> "tracks:${destination.itemId}"
    else -> destination.label
}

// Only the sync item carries a count badge.
private fun bottomNavItems(syncCount: Int): List<CompactTabUiModel> = listOf(
    CompactTabUiModel(
        id = "Search",
        label = "Search",
        icon = LibraryIcons.searchIcon,
        testTag = "ui-shell:shell:bottom-navigation:search",
    ),
    CompactTabUiModel(
        id = "Library",
        label = "Library",
        icon = LibraryIcons.libraryIcon,
        testTag = "ui-shell:shell:bottom-navigation:library",
    ),
    CompactTabUiModel(
        id = "Sync",
        label = "Sync",
        icon = LibraryIcons.syncIcon,
        testTag = "ui-shell:shell:bottom-navigation:sync",
        badgeCount = syncCount,
    ),
)

/** The Sync tab's badge: how many kinds wait for review (the sources' changes, duplicates, and [floor], the combine suggestions). */
fun resolveSyncStatus(counter: SidebarCounter, floor: Int): Int = countPositive(
    counter.pendingChanges,
    counter.activeDuplicateSuggestions,
    floor,
)

/**
 * The frame's layout: the three tabs' pages (each tab's stack kept while another shows), the mini bar and the
 * tab bar at the bottom, and over them the sheet, the inspector, Settings and About. A page pushed on Library
 * (a source, You, Settings, pairing) gets the platform's top bar back to the page under it; the Library root,
 * Search and the Sync root bring their own.
 */
@Composable
private fun MobileShellFrameContent(
    modifier: Modifier,
    selectionActive: Boolean,
    controller: ShellHostState,
    atSyncRoot: Boolean,
    panelState: MiniBarSource?,
    onLibrarySource: Boolean,
    library: LibraryState,
    contextMenuState: ContextMenuState,
    headerController: LibraryHeaderController,
    sheet: Unit?,
    inspectorState: InspectorState,
    reduceMotion: Boolean,
    contentBottom: Dp,
    headerReserve: Dp,
    bottomBarHeight: Dp,
    miniBarSpace: Dp,
    miniBarState: State<MiniPlayerUiModel?>?,
    miniBarGap: Dp,
    showMiniBar: Boolean,
    density: Density,
    sidebarPreferences: SidebarPreferences,
    pendingCount: Int,
    activeTab: MobileShellTab,
    onSearchBack: () -> Unit,
    onSearchClear: () -> Unit,
    librarySource: CompactDestination.Source?,
    onSyncStack: (List<CompactDestination>) -> Unit,
    host: SyncState,
    onSidebarAction: (SidebarAction) -> Unit,
    unpaired: Boolean,
    settings: SettingsState,
    chromeBottom: Dp,
    inspectorSpace: Dp,
    hooks: MobileShellHooks,
    tags: List<Tag>,
    onOpenSearch: (String) -> Unit,
    sidebarModel: SidebarState,
    onRoutedAction: (SidebarAction) -> Unit,
    searchLoaded: Boolean,
    onSearchTab: Boolean,
    exploreHeader: ExploreHeader?,
    displayHost: SyncState,
    sourceHeader: (@Composable (LibraryState, SidebarState, (String) -> Unit) -> Unit)?,
    mergeSelection: MergeSourceSelection?,
    libraryBottom: Dp,
    headerScroll: LibraryHeaderScrollConnection,
    toolbarBottom: Dp,
    graphAlpha: Animatable<Float, AnimationVector1D>,
    revealCount: IntArray,
    showGraph: Boolean,
    syncContent: @Composable (SyncState, LibraryState, SidebarState) -> Unit,
    graphMode: LibraryState,
    graphEverShown: MutableState<Boolean>,
    graphVisible: State<Boolean>,
    showToolbar: Boolean,
    graphWarmup: GraphWarmup,
    libraryOverlay: (@Composable (LibraryState) -> Unit)?,
    graphLibrary: LibraryState,
    searchFocusTick: MutableState<Int>,
    libraryRevealRequest: MutableIntState,
    searchEmpty: @Composable () -> Unit,
    lastNonSourceTop: Array<CompactDestination?>,
    saveableStateHolder: SaveableStateHolder,
    gestureState: CompactGestureState,
    stacks: CompactNavState,
    navigateTab: (MobileShellTab, CompactDestination) -> Unit,
    onOpenSettings: () -> Unit,
    onYouRow: (CompactYouRow) -> Unit,
    toolbarOffset: Dp,
    openDestination: (CompactDestination) -> Unit,
    dialogActions: CombineDetachListsActions,
    topBarExtra: (@Composable () -> Unit)?,
    focusRequester: FocusRequester,
    settingsContent: @Composable (SettingsState, AboutState, () -> Unit) -> Unit,
    sidebarState: AboutState,
    libraryPane: @Composable () -> Unit,
    searchPane: @Composable () -> Unit,
    syncPane: @Composable () -> Unit,
    youPane: @Composable (onRow: (CompactYouRow) -> Unit, onLogin: () -> Unit) -> Unit,
    inspectorPane: @Composable () -> Unit,
    graphPane: @Composable () -> Unit,
    syncPanel: @Composable (LibraryState, SidebarState, SyncPanelHost) -> Unit,
    imeVisible: State<Boolean>,
    onVisualization: (LibraryVisualization) -> Unit,
    miniBarHeight: MutableState<Dp>,
    measuredBarHeight: MutableState<Dp>,
    settingsOpen: MutableState<Boolean>,
    aboutOpen: MutableState<Boolean>,
    toolbarMeasured: MutableState<Dp>,
    sheetPane: @Composable () -> Unit,
    gestures: ShellGestures,
) {
    // Drawn in order, each layer above the last: the tab layers, the bottom chrome, the selection
    // header, the context menu, the pull-refresh sheet, the sheet, the inspector, then the
    // Settings and About overlays.
    ShellFrameRoot(modifier) {
        // Pages stop above the mini bar and tab bar because the tab layers are padded by
        // chromeBottom.
        Box(Modifier.fillMaxSize().padding(bottom = chromeBottom)) {
            // All three tabs stay composed. TabLayer hides the unselected ones, so switching tabs
            // keeps each stack's scroll and state.
            TabLayer(activeTab == MobileShellTab.Library) {
                // The page shown is Library's top entry, or the root when the stack is empty.
                CompactTabStack(
                    MobileShellTab.Library, stacks.topEntry(MobileShellTab.Library), controller,
                    saveableStateHolder, "library:root",
                ) { destination ->
                    PullToSync(gestures) {
                    // The whole page sits inside PullToSync, which adds pull-to-refresh only when
                    // the gestures allow it.
                    when (destination) {
                        // Only the Library root feeds scrolls into the header scroll connection.
                        null -> Box(Modifier.fillMaxSize().nestedScroll(headerScroll)) { libraryPane() }
                        // The compact library's own pages (a folder's lists, all lists) draw their title bar themselves.
                        CompactDestination.AllPlaylists, is CompactDestination.Folder -> libraryPane()
                        // The tracks' table is selected from its top bar's Select (the shell's selection: the drawer).
                        is CompactDestination.Source -> CompactPushedPage(destination.label, exploreHeader?.title ?: "Library", exploreHeader?.subtitle, { navigateTab(MobileShellTab.Library, destination) }, { exploreHeader?.onTitleClick?.invoke() }, if (showGraph) null else { { controller.setDrawer(true) } }) {
                            // The host's optional source header sits above the list or graph.
                            sourceHeader?.invoke(library, sidebarModel, onOpenSearch)
                            // weight(1f) gives the list or graph the height left under the source
                            // header.
                            Box(Modifier.weight(1f).fillMaxWidth()) {
                                // The graph replaces the list only once the fade-in has reached
                                // half opacity.
                                if (showGraph) graphPane() else libraryPane()
                                libraryOverlay?.invoke(graphLibrary)
                                // The list/map switch hides while the selection drawer is open.
                                LibraryViewSwitcherSlot(!controller.drawerOpen, library, onVisualization, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp))
                            }
                        }
                        // The You page (CompactYouPage) draws its own top bar; Log in opens the account's settings page.
                        CompactDestination.You -> youPane(onYouRow) { settings.viewModel.selectWithDetail(SettingsDestination.Account); settingsOpen.value = true }
                        // The pairing page pops itself on back like any pushed page.
                        CompactDestination.Pairing -> CompactPushedPage(destination.label, "Library", null, { navigateTab(MobileShellTab.Library, destination) }) {
                            // Any route other than the root opens the Sync & resolve workspace.
                            syncPanel(library, sidebarModel) { route -> if (route != SyncRoute.Root) onSidebarAction(SidebarAction.OpenWorkspace(ShellWorkspace.SyncAndResolve)) }
                        }
                        else -> CompactPushedPage(destination.label, stacks.previousEntry(destination, MobileShellTab.Library)?.label ?: "Library", null, { navigateTab(MobileShellTab.Library, destination) }) {
                            // Any other Library page is pushed with a back title naming the page
                            // under it, or "Library".
                            libraryPane()
                        }
                    }
                    }
                }
            }
            TabLayer(activeTab == MobileShellTab.Search) {
                // searchEmpty stands in until the search content reports itself loaded.
                CompactSearchEverywherePage(onSearchTab, bottomBarHeight) {
                    if (searchLoaded) searchPane() else searchEmpty()
                }
            }
            TabLayer(activeTab == MobileShellTab.Sync) {
                CompactTabStack(
                    MobileShellTab.Sync, stacks.topEntry(MobileShellTab.Sync), controller,
                    saveableStateHolder, "sync:root",
                ) { destination ->
                    when (destination) {
                        // The Sync root shows the display copy of the host, whose routes list only
                        // Root while the route requires the Sync tab.
                        null -> CompactSyncResolvePage { syncContent(displayHost, library, sidebarModel) }
                        // The step's own context bar (WorkspaceContextBar under the page's header state) draws the
                        // page's top bar and large title; beside its actions on a phone the title had no room left.
                        else -> CompactNestedSyncResolvePage(
                            content = {},
                            body = { syncPane() },
                            testTag = if (destination == CompactDestination.ResolveDuplicates) {
                                "ui-shell:shell:compact-page:resolve-duplicates"
                            } else {
                                "ui-shell:shell:compact-page:combine-lists"
                            },
                        )
                    }
                }
            }
        }
        // The bottom chrome stacks the mini bar, the host's optional extra, then either the
        // selection bar or the tab bar.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            if (showMiniBar) {
                // The measured mini bar height feeds miniBarSpace, so a size change moves the page
                // padding on the next composition.
                LocalMiniBarContent.current?.invoke(
                    Modifier.padding(horizontal = miniBarGap).onSizeChanged { miniBarHeight.value = with(density) { it.height.toDp() } },
                )
            }
            topBarExtra?.invoke()
            // The selection bar needs both the drawer open and a pending request. Otherwise the
            // tab bar shows, except while the keyboard is up.
            val selection = controller.pendingRequest
            if (selectionActive && selection != null) {
                SelectionBar(selection, controller::dispatchEvent)
            } else if (!imeVisible.value) {
                // The tab bar's measured height replaces the fallback height used for
                // bottomBarHeight.
                CompactTabBar(
                    tabs = bottomNavItems(pendingCount),
                    selectedId = activeTab.name,
                    onTabClick = { id -> selectTabFromBar(controller, inspectorState, onSyncStack, id) },
                    modifier = Modifier.onSizeChanged { measuredBarHeight.value = with(density) { it.height.toDp() } },
                )
            }
        }
        // During selection a header with the selection's controls is pinned at the top under the
        // status inset.
        val selection = controller.pendingRequest
        if (selectionActive && selection != null) {
            CompactSelectionHeader(
                selection,
                controller::dispatchEvent,
                Modifier.align(Alignment.TopCenter).background(DesignColors.Background.Neutral.surface)
                    .compactTopInsetPadding().padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
        CompactContextMenuHost(contextMenuState)
        CompactPullRefreshSheetHost(trackListState.current)
        // sheet is non-null only while the modal is open on a source page with no selection
        // active.
        if (sheet != null) sheetPane()
        if (inspectorState.isVisible) {
            // The box is inspectorState.height tall, and chromeBottom of that height is bottom
            // padding, so its content sits clear of the bottom chrome.
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(inspectorState.height).padding(bottom = chromeBottom)) {
                inspectorPane()
            }
        }
        // Settings covers the whole frame and closes by clearing settingsOpen.
        if (settingsOpen.value) {
            Box(Modifier.fillMaxSize().background(DesignColors.Background.Neutral.surface).focusRequester(focusRequester)) {
                settingsContent(settings, sidebarState) { settingsOpen.value = false }
            }
        }
        if (aboutOpen.value) {
            Box(Modifier.fillMaxSize().background(DesignColors.Background.Neutral.surface)) {
                // Selects the About page each time the overlay enters composition, then shows the
                // same settings content, which closes by clearing aboutOpen.
                onSettingsAbout(settings)
                settingsContent(settings, sidebarState) { aboutOpen.value = false }
            }
        }
    }
}

/** A Library page under pull to sync, where the host offers it: a pull syncs the scope the host names. */
@Composable
private fun PullToSync(gestures: ShellGestures, content: @Composable () -> Unit) {
    // Without a refresh target, or with pull to refresh off, the page is composed as is.
    val target = gestures.onRefresh
    if (gestures.pullToRefresh && target != null) {
        // The refreshable box fills the page so a pull anywhere on it is caught.
        CompactPullRefreshPage(target) { Box(Modifier.fillMaxSize().compactRefreshable()) { content() } }
    } else {
        content()
    }
}

/** A tab's pages: kept composed while another tab shows, drawn and reached only while theirs is chosen. */
@Composable
private fun TabLayer(visible: Boolean, content: @Composable () -> Unit) {
    // A hidden tab is still composed and measured, but it draws at alpha 0, has no semantics and
    // takes no space, so its state survives until it is selected again.
    Box(
        Modifier.fillMaxSize()
            .then(if (visible) Modifier else Modifier.graphicsLayer { alpha = 0f }.clearAndSetSemantics {}.layout { m, c -> m.measure(c); layout(0, 0) {} }),
    ) { content() }
}

@Composable
private fun onSettingsAbout(settings: SettingsState) {
    // Keyed on the settings object, so the About page is selected once per overlay opening, not on
    // every recomposition.
    LaunchedEffect(settings) { settings.viewModel.select(SettingsDestination.About) }
}

/**
 * A page pushed on a tab: the platform's top bar back to [backTitle], its large title, then its content. Given
 * [onSelect], the bar offers Select on iOS (CompactTrackPageHeader's text action; elsewhere a long press selects).
 */
@Composable
private fun CompactPushedPage(
    title: String,
    backTitle: String,
    subtitle: String?,
    onBack: () -> Unit,
    onTitleClick: (() -> Unit)? = null,
    onSelect: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One header state is shared by the top bar, the large title and the scrolling content, so
    // scrolling collapses the title into the bar.
    val headerState = rememberCompactCollapsingHeaderState()
    val ios = LocalCompactPlatform.current == CompactPlatform.Ios
    Column(Modifier.fillMaxSize().testTag("ui-shell:shell:compact-page")) {
        CompactPlatformTopBar(title, backTitle, onBack, headerState, onTitleClick = onTitleClick) {
            // Select appears only on iOS and only when onSelect is given.
            if (onSelect != null && ios) CompactTopBarTextAction("Select", onSelect, "compact-track-page-select", description = "Select tracks")
        }
        // collapsingHeaderLayout shrinks the large title's slot as the header state collapses.
        Column(Modifier.fillMaxWidth().collapsingHeaderLayout(headerState)) {
            CompactPlatformLargeTitle(title, subtitle, headerState)
        }
        // The content column takes the remaining height and reports its scrolls to the header
        // state.
        Column(Modifier.weight(1f).fillMaxWidth().nestedScroll(headerState.connection), content = content)
    }
}

/** A tab bar tap: a tap on the chosen tab goes back to its root (or, at the root, closes the sheet). */
private fun selectTabFromBar(
    controller: ShellHostState,
    inspectorState: InspectorState,
    onSyncStack: (List<CompactDestination>) -> Unit,
    id: String,
) {
    // The ids in bottomNavItems are the names Search, Library and Sync. valueOf throws
    // IllegalArgumentException for any other string.
    val tab = MobileShellTab.valueOf(id)
    // navigateTo is told whether the sheet or the inspector is showing, so a tap can close it
    // instead of navigating.
    when (val event = controller.navigateTo(tab, controller.modalOpen || inspectorState.isVisible)) {
        // Closing the details sheet here hides only the inspector.
        NavigationEvent.CloseDetailsSheet -> inspectorState.hide()
        is NavigationEvent.PopToRoot -> if (tab == MobileShellTab.Sync && event.poppedPages.isNotEmpty()) {
            onSyncStack(emptyList())
        }
        NavigationEvent.ScrollToTop, null -> Unit
    }
}

// Placements for the content slot: at the origin, or shifted down by the
// difference between the slot's maximum height and the measured height.
private fun (Placeable.PlacementScope).placeAtOrigin(placeable: Placeable) =
    placeable.place(0, 0)

/**
 * Bottom-aligns the content. For example, a height of 900 in an 800 slot is placed at y = -100, so
 * its top is cut off and its bottom stays in view.
 */
private fun (Placeable.PlacementScope).placeWithOffset(placeable: Placeable, maxHeight: Int, height: Int) =
    placeable.place(0, maxHeight - height)

/**
 * Layout of the shell's content slot. Unbounded heights measure the content
 * unchanged. For a bounded height the content is measured at one exact height
 * and bottom-aligned in the slot; with [latchHeight] that height never drops
 * below the one kept in [heightHolder], and with either flag the used height
 * is stored there.
 */
private fun MeasureScope.measureShellSlot(
    latchHeight: Boolean,
    heightHolder: IntArray,
    recordHeight: Boolean,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // With no height bound there is nothing to latch, so the content is measured and placed as
    // given.
    if (!constraints.hasBoundedHeight) {
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) { placeAtOrigin(placeable) }
    }
    val maxHeight = constraints.maxHeight
    // With the latch the height can only grow. For example, a stored 900 and a maximum of 800 give
    // 900.
    val height = if (latchHeight) max(heightHolder[0], maxHeight) else maxHeight
    // Either flag stores the height used. With neither, the stored value is left alone.
    if (latchHeight || recordHeight) {
        heightHolder[0] = height
    }
    // The content gets one exact height. The slot itself keeps the constraint's maximum size and
    // bottom-aligns it through placeWithOffset.
    val placeable = measurable.measure(constraints.copy(minHeight = height, maxHeight = height))
    return layout(constraints.maxWidth, maxHeight) { placeWithOffset(placeable, maxHeight, height) }
}

/**
 * Hides the layer by setting its alpha to 0.
 */
private fun GraphicsLayerScope.hideLayer() {
    alpha = 0f
}

/** Empty semantics block. */
private fun SemanticsPropertyReceiver.noSemantics() = Unit

// Measures the content but takes no space and places nothing.
private fun MeasureScope.measureWithoutPlacing(measurable: Measurable, constraints: Constraints): MeasureResult {
    // The content is still measured so its layout state stays current, but it reports 0 by 0 and
    // places nothing.
    measurable.measure(constraints)
    return layout(0, 0) {}
}

/**
 * Marks the node invisible to users in semantics.
 */
private fun SemanticsPropertyReceiver.markInvisibleToUser() {
    invisibleToUser()
}

private fun dispatchMiniPlayerAction(
    openPlayer: () -> Unit,
    controller: CompactShellController,
    action: MiniPlayerAction,
) {
    // Open runs the expand callback, and PlayPause toggles playback through the controller.
    when (action) {
        MiniPlayerAction.Open -> openPlayer()
        MiniPlayerAction.PlayPause -> controller.onAction(PlaybackAction.TogglePlayback)
    }
}

/**
 * Both helpers return the state's current value, and reading it inside composition subscribes the
 * reader.
 */
private fun readFloatState(state: State<Float>): Float = state.value

private fun readFloatValue(state: State<Float>): Float = state.value

// No-op text callback.
private fun ignoreStringValue(value: String) {}

/**
 * The mini player for a given shell controller, fed by its progress flow.
 */
@Composable
private fun CompactMiniPlayerSlot(
    controller: CompactShellController,
    state: State<MiniPlayerUiModel?>,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Without a mini player model the slot composes nothing.
    val current = state.value ?: return
    // Progress is read inside a lambda, so the mini player reads it only where it uses it.
    val progressState = controller.progress.collectAsState()
    MiniPlayer.miniPlayer(
        state = current,
        progress = { progressState.value },
        onAction = { action ->
            dispatchMiniPlayerAction(onExpand, controller, action)
        },
        modifier = modifier,
        content = controller.content,
    )
}

/**
 * These accessors read and write the wrapped state's value under a type-specific name.
 */
private var MutableState<Boolean>.boolValue: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<String>.stringValue: String
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<List<String>>.stringListValue: List<String>
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * Inside these accessors intValue resolves to MutableIntState's own member property, which Kotlin
 * prefers over an extension of the same name.
 */
private var MutableIntState.intValue: Int
    get() = intValue
    set(newValue) {
        intValue = newValue
    }

/**
 * Reads and writes the last closed sheet.
 */
private var MutableState<ClosedSheet?>.sheetValue: ClosedSheet?
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * Reads and writes the return point.
 */
private var MutableState<CompactReturnPoint?>.returnValue: CompactReturnPoint?
    get() = value
    set(newValue) {
        value = newValue
    }

// A sheet closed less than GraphDelay ago becomes the return point for the destination.
private fun MutableState<ClosedSheet?>.refreshReturn(
    returnState: MutableState<CompactReturnPoint?>,
    destination: CompactDestination,
) {
    // For example, a sheet closed 800 ms ago is within the 1500 ms window and yields a return
    // point for its tab, while one closed 2 s ago yields null.
    val closing = sheetValue
    val tab = closing?.takeIf { it.closedAt.elapsedNow() < GraphDelay }?.tab
    // The closed sheet is cleared whether or not it produced a return point.
    sheetValue = null
    returnState.returnValue = tab?.let { CompactReturnPoint(destination, it) }
}

/**
 * Reads and writes the list of workspaces.
 */
private var MutableState<List<ShellWorkspace>>.entryValues: List<ShellWorkspace>
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * These read-only accessors return the wrapped state's current value.
 */
private val State<List<ShellWorkspace>>.workspaceEntries: List<ShellWorkspace>
    get() = value

/**
 * The three Boolean accessors below only read and write the wrapped flag.
 */
private var MutableState<Boolean>.pushBack: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<Boolean>.pushForward: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<Boolean>.attemptedSwip: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * Returns the string as is.
 */
private val State<String>.optional: String
    get() = value

/**
 * Returns the sidebar state as is; it is not null.
 */
private val State<SidebarState>.sidebarOrNull: SidebarState
    get() = value

/**
 * Titles a scope with the same rules as sidebarLabel, using the current sidebar model.
 */
private fun State<SidebarState>.scopeTitle(scopeItemId: String): String =
    sidebarLabel(sidebarOrNull, scopeItemId)

/**
 * The accessors that follow return the wrapped tags, counter, strings or callbacks as they are.
 */
private val State<List<Tag>>.tagsValue: List<Tag>
    get() = value

private val State<SidebarCounter>.counterValue: SidebarCounter
    get() = value

private val State<List<String>>.stringsValue: List<String>
    get() = value

private val State<() -> Unit>.callbackValue: () -> Unit
    get() = value

private val State<(String) -> Unit>.stringCallback: (String) -> Unit
    get() = value

private val State<(String) -> Unit>.queryCallback: (String) -> Unit
    get() = value

private val State<(SidebarAction) -> Unit>.sidebarCallback: (SidebarAction) -> Unit
    get() = value

/**
 * Clips [modifier] to its bounds. While [active], the child is measured with its minimum height relaxed
 * so it reports its natural height; with [capHeight] that height is at most `boundHeightTo[0]`.
 */
private fun layoutClipped(
    modifier: Modifier,
    active: Boolean,
    capHeight: Boolean,
    boundHeightTo: IntArray,
): Modifier {
    // Clipping keeps a child taller than the reported height from drawing outside the node.
    return modifier
        .clipToBounds()
        .layout { measurable, constraints ->
            val width = constraints.constrainWidth(constraints.maxWidth)
            // Inactive: the child is measured with the constraints as given and the node takes its
            // height, clamped to the constraints.
            if (!active) {
                val placeable = measurable.measure(constraints)
                layout(width, constraints.constrainHeight(placeable.height)) { placeable.place(0, 0) }
            } else {
                // Width as given; only the minimum height is relaxed so the child reports its natural height.
                val placeable = measurable.measure(constraints.copy(minHeight = 0))
                // For example, a natural height of 400 with a bound of 300 gives 300, and the
                // result is then clamped between 0 and the maximum height.
                val naturalHeight = if (capHeight) minOf(placeable.height, boundHeightTo[0]) else placeable.height
                layout(width, naturalHeight.coerceIn(0, constraints.maxHeight)) { placeable.place(0, 0) }
            }
        }
}

/**
 * For an inactive tab, hides the content (`alpha = 0f`), drops it from semantics and consumes every
 * pointer event routed to it. The active tab's modifier is returned unchanged.
 */
private fun blockPointerInput(modifier: Modifier, inactive: Boolean): Modifier = if (!inactive) modifier else modifier
    .graphicsLayer { alpha = 0f }
    .clearAndSetSemantics {}
    .pointerInput(Unit) {
        // The loop runs for as long as the modifier is attached and consumes every change of every
        // pointer event it sees.
        awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } }
    }

// Maps the compact switch's view back to the library visualization.
private fun emitVisualization(onVisualizationChanged: (LibraryVisualization) -> Unit, view: CompactTrackView) {
    // Only the Graph view maps to Graph. Every other view maps to Table.
    onVisualizationChanged(if (view == CompactTrackView.Graph) LibraryVisualization.Graph else LibraryVisualization.Table)
}

@Composable
private fun AnimatedVisibilityScope.LibraryViewSwitcher(
    libraryPaneState: LibraryState,
    onVisualizationChanged: (LibraryVisualization) -> Unit,
) {
    // The callback is remembered per onVisualizationChanged, so the switch gets the same lambda
    // until that callback changes.
    CompactViewSwitch(
        view = if (libraryPaneState.visualization == LibraryVisualization.Graph) CompactTrackView.Graph else CompactTrackView.List,
        onViewChange = remember(onVisualizationChanged) {
            { view: CompactTrackView -> emitVisualization(onVisualizationChanged, view) }
        },
    )
}

/** The list/map switch over a source's page; it steps aside while tracks are selected. */
@Composable
private fun LibraryViewSwitcherSlot(visible: Boolean, library: LibraryState, onVisualization: (LibraryVisualization) -> Unit, modifier: Modifier) {
    // AnimatedVisibility animates the switch in and out as visible changes; the caller passes
    // false while the selection drawer is open.
    AnimatedVisibility(visible, modifier) { LibraryViewSwitcher(library, onVisualization) }
}

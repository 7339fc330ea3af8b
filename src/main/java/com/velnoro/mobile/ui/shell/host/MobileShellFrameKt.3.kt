/*
 * These private helpers turn taps, sidebar actions and back presses in a compact mobile shell into
 * calls on ShellHostState, which holds the tab stacks, player, queue and selection mode, and on a
 * CompactSheetState and the sidebar and settings callbacks. Many take State wrappers rather than
 * plain values, so each call reads the latest value. Back handling has two steps:
 * computeBackAction condenses host, sheet, dialog, return-origin and search-return status into a
 * CompactBackContext for resolveBackAction, and onBack carries out the CompactBackAction it
 * yields. Flags such as settingsDeepLink, helpFeedbackOpen, returnOrigin and tabSnapshot are
 * written here but held by the caller.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import com.velnoro.player.ui.shell.compact.CompactBackAction
import com.velnoro.player.ui.shell.compact.CompactBackContext
import com.velnoro.player.ui.shell.compact.CompactBackSwipeState
import com.velnoro.player.ui.shell.compact.CompactBarModel
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.CompactOverlayModel
import com.velnoro.player.ui.shell.compact.CompactPlaybackState
import com.velnoro.app.ui.shell.compact.explore.PageListInfo
import com.velnoro.app.ui.shell.compact.library.CompactLibraryLeading
import com.velnoro.app.ui.shell.compact.library.CompactYouRow
import com.velnoro.player.ui.shell.compact.resolveBackAction
import com.velnoro.app.ui.shell.settings.SettingsDestination
import com.velnoro.app.ui.shell.settings.SettingsViewModel
import com.velnoro.app.ui.shell.sidebar.SidebarAction
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fixed marker destination for the Sync root, compared with == against return origins in
 * computeBackAction and onBack.
 */
private val syncRoot: CompactDestination.Tracks =
    CompactDestination.Tracks(id = "sync:root", title = "Sync")

/**
 * Each call creates a new state starting at "Library", so the caller must keep the instance to
 * preserve edits.
 */
private fun libraryTitleState(): MutableState<String> = mutableStateOf("Library")

private fun <T> emptyListState(): MutableState<List<T>> = mutableStateOf(emptyList())

private fun isPlaybackVisible(playback: CompactPlaybackState): Boolean = playback.isVisible

/**
 * The collapsed bar shows only while enabled and the player is not expanded; an expanded player
 * hides it even when enabled.
 */
private fun shouldShowCollapsed(enabled: State<Boolean>, playback: CompactPlaybackState): Boolean =
    enabled.value && !playback.isExpanded

/**
 * The Settings row opens the dialog with settingsDeepLink cleared, while Backup, Support and About
 * set it and jump straight to their page. The flag is written before the callback runs, so the
 * callback already sees it; HelpFeedback only raises its own flag.
 */
private fun onYouRowClick(
    onSidebarAction: (SidebarAction) -> Unit,
    onSettingsSelect: (SettingsDestination) -> Unit,
    settingsDeepLink: MutableState<Boolean>,
    helpFeedbackOpen: MutableState<Boolean>,
    row: CompactYouRow,
) {
    when (row) {
        CompactYouRow.Settings -> {
            settingsDeepLink.value = false
            onSidebarAction(SidebarAction.OpenSettingsDialog)
        }
        CompactYouRow.Backup -> {
            settingsDeepLink.value = true
            onSettingsSelect(SettingsDestination.Backup)
        }
        CompactYouRow.Support -> {
            settingsDeepLink.value = true
            onSettingsSelect(SettingsDestination.Support)
        }
        CompactYouRow.About -> {
            settingsDeepLink.value = true
            onSettingsSelect(SettingsDestination.About)
        }
        CompactYouRow.HelpFeedback -> helpFeedbackOpen.value = true
    }
}

private fun openSupportSettings(
    settingsViewModel: SettingsViewModel,
    onSettingsSelect: (SettingsDestination) -> Unit,
    settingsDeepLink: MutableState<Boolean>,
) {
    // The flag is set and support data is prepared before the destination is selected.
    settingsDeepLink.value = true
    settingsViewModel.prepareSupport()
    onSettingsSelect(SettingsDestination.Support)
}

private fun openDestinationInLibrary(
    onSidebarAction: (SidebarAction) -> Unit,
    host: ShellHostState,
    destination: CompactDestination,
) {
    // Only Tracks destinations also update the sidebar selection; every destination is pushed onto
    // the Library stack before that tab is selected, so the tab opens on it.
    if (destination is CompactDestination.Tracks) {
        onSidebarAction(SidebarAction.SelectLibraryItem(destination.id))
    }
    host.push(destination, MobileShellTab.Library)
    host.selectTab(MobileShellTab.Library)
}

private fun openTracksDestination(
    onOpen: (CompactDestination.Tracks) -> Unit,
    sidebarState: State<SidebarState>,
    id: String,
) {
    // The title is looked up from the current sidebar state by id.
    onOpen(CompactDestination.Tracks(id, titleFor(sidebarState, id)))
}

private fun openSearchFromPlayer(
    host: ShellHostState,
    onSearchQuery: State<(String) -> Unit>,
    query: String,
) {
    // The query is handed over first, then the player closes and the Search tab is selected.
    onSearchQuery.value(query)
    host.closePlayer()
    host.selectTab(MobileShellTab.Search)
}

private fun selectLibraryItem(
    onSidebarAction: (SidebarAction) -> Unit,
    host: ShellHostState,
    sidebarState: State<SidebarState>,
    tags: State<List<Tag>>,
    accountState: State<AccountState>,
    visibleItems: State<List<String>>,
    selectedItemId: State<String>,
    settingsOpen: MutableState<Boolean>,
    onLeaveSettings: State<() -> Unit>,
    id: String,
) {
    // Builds the whole Library stack for the id from the compact select model, using the Library
    // workspace and an empty set, then replaces the current stack with it.
    val stack = buildLibraryStack(
        buildCompactSelectUiModel(
            sidebarState.value,
            id,
            ShellWorkspace.Library,
            tags.value,
            emptySet(),
            accountState.value,
            visibleItems.value,
        ),
        id,
        titleFor(sidebarState, id),
    )
    // The sidebar is told only when the stack ends at a Tracks page for a different item, so
    // reselecting the current item sends no action.
    if (stack.lastOrNull() is CompactDestination.Tracks && id != selectedItemId.value) {
        onSidebarAction(SidebarAction.SelectLibraryItem(id))
    }
    // The replaced stack reports the destinations it dropped.
    if (host.replaceStack(stack).contains(CompactDestination.Settings)) {
        // When Settings was dropped, the open flag is cleared before the leave callback runs.
        settingsOpen.value = false
        onLeaveSettings.value()
    }
}

private fun dispatchSidebarAction(
    onSelectItem: (String) -> Unit,
    onSidebarAction: (SidebarAction) -> Unit,
    settingsViewModel: SettingsViewModel,
    action: SidebarAction,
) {
    // Item selection goes to the local handler instead of the outer callback; opening the settings
    // dialog is forwarded and also starts loading; every other action is forwarded unchanged.
    when (action) {
        is SidebarAction.SelectLibraryItem -> onSelectItem(action.id)
        is SidebarAction.OpenSettingsDialog -> {
            onSidebarAction(SidebarAction.OpenSettingsDialog)
            settingsViewModel.beginLoading()
        }
        else -> onSidebarAction(action)
    }
}

private fun requestSidebarToggle(onSidebarAction: State<(SidebarAction) -> Unit>) {
    onSidebarAction.value(SidebarAction.ToggleSidebar)
}

private fun DisposableEffectScope.bindHostBridge(
    bridge: ShellHostBridge?,
    onSidebarAction: State<(SidebarAction) -> Unit>,
): DisposableEffectResult {
    // The listener reads the State when it fires, so a toggle uses the newest sidebar callback; a
    // null bridge registers nothing.
    bridge?.setSidebarToggleListener { requestSidebarToggle(onSidebarAction) }
    // Clearing the listener on dispose means the bridge keeps no callback after the effect leaves
    // composition.
    return onDispose { bridge?.setSidebarToggleListener(null) }
}

private fun handleRemovedDestinations(
    onSettingsRemoved: () -> Unit,
    onSidebarAction: (SidebarAction) -> Unit,
    removed: List<CompactDestination>,
) {
    // A dropped Settings page triggers its callback, and dropping either sync screen reopens the
    // SyncAndResolve workspace; both checks can fire for the same list.
    if (removed.contains(CompactDestination.Settings)) {
        onSettingsRemoved()
    }
    if (removed.contains(CompactDestination.SyncReview) || removed.contains(CompactDestination.SyncResolve)) {
        onSidebarAction(SidebarAction.OpenWorkspace(ShellWorkspace.SyncAndResolve))
    }
}

private fun removeDestination(
    host: ShellHostState,
    onRemoved: (List<CompactDestination>) -> Unit,
    tab: MobileShellTab,
    destination: CompactDestination,
) {
    host.remove(destination, tab)
    // The removal is reported as a one-item list to match the shape handleRemovedDestinations
    // takes.
    onRemoved(listOf(destination))
}

private fun renavigateLibraryItem(
    host: ShellHostState,
    onTabChanged: State<(MobileShellTab, CompactDestination) -> Unit>,
    id: String,
) {
    // Every Tracks entry in the Library stack with this id is passed on, so two matching entries
    // give two calls and none gives none.
    val matches = host.state.stackFor(MobileShellTab.Library)
        .filter { it is CompactDestination.Tracks && it.id == id }
    for (destination in matches) {
        onTabChanged.value(MobileShellTab.Library, destination)
    }
}

/**
 * Full means 1.0 or more and partly means above 0, so a value of 0.5 is partly shown but not
 * fully.
 */
private fun isFullyShown(animatable: Animatable<Float, AnimationVector1D>): Boolean = animatable.value >= 1.0f

private fun isPartlyShown(animatable: Animatable<Float, AnimationVector1D>): Boolean = animatable.value > 0.0f

private fun computeBackAction(
    host: ShellHostState,
    sheet: CompactSheetState,
    settingsDialogOpen: State<Boolean>,
    helpFeedbackOpen: State<Boolean>,
    returnOrigin: State<ReturnOrigin?>,
    searchQuery: State<String>?,
    searchReturns: CompactSearchReturns,
): CompactBackAction {
    val navState = host.state
    val tab = navState.selectedTab
    val top = navState.stack.lastOrNull()
    val sheetOpen = sheet.isOpen
    val queueOpen = host.isQueueOpen
    val stackSize = navState.stack.size
    // The Settings page counts only while neither the settings dialog nor help and feedback is
    // open over it.
    val onSettingsPage = top == CompactDestination.Settings && !settingsDialogOpen.value && !helpFeedbackOpen.value
    val playerOpen = host.isPlayerOpen
    val selectionMode = host.isSelectionMode
    // The sync root counts as reached when the Sync tab shows an empty stack.
    val originDestination = returnOrigin.value?.destination
    val atOrigin = if (originDestination != null) {
        // With no origin this is false. With an origin equal to syncRoot, an empty stack on the
        // Sync tab counts as arrived, for example origin syncRoot, tab Sync, top null gives true.
        originDestination == top || (originDestination == syncRoot && tab == MobileShellTab.Sync && top == null)
    } else {
        false
    }
    val sheetExpanded = sheet.currentStop == CompactSheetStop.Expanded
    // Search return needs the Library tab, a Tracks page on top, a non-null query state and a
    // saved return that accepts the current query.
    val returnsToSearch = tab == MobileShellTab.Library && top is CompactDestination.Tracks &&
        searchQuery != null && searchReturns.canReturn(searchQuery.value)
    return resolveBackAction(
        CompactBackContext(
            tab,
            sheetOpen,
            queueOpen,
            stackSize,
            onSettingsPage,
            playerOpen,
            selectionMode,
            atOrigin,
            sheetExpanded,
            returnsToSearch,
        ),
    )
}

private fun handlesBack(backAction: State<CompactBackAction>): Boolean =
    backAction.value != CompactBackAction.LeaveApp

private fun onBack(
    backAction: State<CompactBackAction>,
    swipe: CompactBackSwipeState,
    scope: CoroutineScope,
    sheet: CompactSheetState,
    host: ShellHostState,
    settingsViewModel: SettingsViewModel,
    searchReturns: CompactSearchReturns,
    swipeProgress: State<Float>,
    returnOrigin: MutableState<ReturnOrigin?>,
    onSidebarAction: (SidebarAction) -> Unit,
    onTabChanged: (MobileShellTab, CompactDestination) -> Unit,
    onSearchQuery: (String) -> Unit,
    expandOnReturn: Boolean,
) {
    val action = backAction.value
    // A running swipe is animated back for every action except PopStack, which commits the swipe
    // instead.
    if (swipe.activeGesture != null && action != CompactBackAction.PopStack) {
        scope.launch { swipe.animateCancel(swipeProgress.value) }
    }
    when (action) {
        CompactBackAction.CloseSheet -> sheet.close()
        CompactBackAction.CloseQueue -> host.closeQueue()
        CompactBackAction.ClosePlayer -> host.closePlayer()
        CompactBackAction.ExitSelectionMode -> host.setSelectionMode(false)
        CompactBackAction.SettingsBackToList -> settingsViewModel.backToList()
        CompactBackAction.ReturnToOrigin -> {
            val origin = returnOrigin.value
            if (origin != null) {
                // The origin is cleared before navigating, so a second back press cannot return to
                // it again.
                returnOrigin.value = null
                val tab = host.state.selectedTab
                // A syncRoot origin reopens the Library workspace instead of navigating within the
                // current tab; afterwards the origin's tab is selected and the sheet expanded. A
                // null origin does nothing.
                if (origin.destination == syncRoot) {
                    onSidebarAction(SidebarAction.OpenWorkspace(ShellWorkspace.Library))
                } else {
                    onTabChanged(tab, origin.destination)
                }
                host.selectTab(origin.tab)
                sheet.expand()
            }
        }
        CompactBackAction.ReturnFromSearch -> {
            // With no saved entry, nothing happens. Otherwise the query is restored first, then
            // the sheet expands only when asked and still at Peek, or the player is reopened.
            val entry = searchReturns.pop()
            if (entry != null) {
                onSearchQuery(entry.query)
                when (entry.origin) {
                    CompactSearchReturns.Origin.DetailsSheet ->
                        if (expandOnReturn && sheet.currentStop == CompactSheetStop.Peek) {
                            sheet.expand()
                        }
                    CompactSearchReturns.Origin.Player -> host.openPlayer()
                }
            }
        }
        CompactBackAction.PopStack -> {
            val tab = host.state.selectedTab
            // The top is captured before the coroutine starts, so a committed swipe navigates from
            // the page shown when back was pressed; an empty stack navigates nowhere.
            val top = host.state.stack.lastOrNull()
            if (swipe.activeGesture != null) {
                // A running back swipe finishes its animation before navigating.
                scope.launch {
                    swipe.animateCommit(swipeProgress.value)
                    if (top != null) {
                        onTabChanged(tab, top)
                    }
                }
            } else if (top != null) {
                onTabChanged(tab, top)
            }
        }
        CompactBackAction.GoToLibrary -> host.selectTab(MobileShellTab.Library)
        CompactBackAction.LeaveApp -> Unit
    }
}

/**
 * Any positive bottom inset, measured in pixels for the given density, counts.
 */
private fun hasBottomInset(insets: WindowInsets, density: Density): Boolean = insets.getBottom(density) > 0

/**
 * A missing state holder and a null overlay both count as no overlay.
 */
private fun hasOverlay(overlay: State<CompactOverlayModel?>?): Boolean = overlay?.value != null

private fun peekSheet(sheet: CompactSheetState) {
    sheet.peek()
}

private fun settleSheet(sheet: CompactSheetState, target: Any?) {
    // The target is passed untyped straight to snapTo.
    sheet.snapTo(target)
}

private fun expandSheet(sheet: CompactSheetState) {
    sheet.expand()
}

private fun collapseSheet(sheet: CompactSheetState) {
    sheet.collapse()
}

@Composable
private fun CompactBarContent(model: CompactBarModel, state: State<Boolean>, modifier: Modifier) {
    // The bar gets a no-op click handler here.
    CompactBar(model, state, {}, modifier)
}

private fun closeSheetKeepingTab(
    host: ShellHostState,
    sheet: CompactSheetState,
    tabSnapshot: MutableState<TabSnapshot?>,
) {
    // The selected tab is saved before the sheet closes, so code that reads the snapshot sees the
    // tab as it was at close time.
    tabSnapshot.value = TabSnapshot(host.state.selectedTab)
    sheet.close()
}

private fun openInLibraryTab(
    onTabChanged: (MobileShellTab, CompactDestination) -> Unit,
    destination: CompactDestination.Tracks,
) {
    onTabChanged(MobileShellTab.Library, destination)
}

private fun openLibraryEntry(
    info: PageListInfo,
    actions: CompactLibraryActions,
    destination: CompactDestination.Tracks,
) {
    val kind = info.sourceKind
    // Source-led entries open their source kind and do nothing when the kind is null; other
    // entries open by the destination's id.
    if (info.leading == CompactLibraryLeading.Source) {
        if (kind != null) {
            actions.onOpenSource(kind)
        }
    } else {
        actions.onOpenItem(destination.id)
    }
}

private fun sourceLabel(bridge: ShellHostBridge?, info: PageListInfo): String {
    // A missing bridge or provider yields an empty list, and the label is computed against the
    // current system time.
    val sources = bridge?.sourcesProvider?.invoke() ?: emptyList()
    return sourceStatusLabel(sources, info.sourceKind, Clock.System.now())
}

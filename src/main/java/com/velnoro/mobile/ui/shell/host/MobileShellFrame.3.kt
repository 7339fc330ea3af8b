/*
 * Builds the compact shell's pages and frame pieces from composable slots and state holders
 * supplied by callers. It also holds small helpers that write measured sizes and flags into
 * MutableState, or turn a tab tap into navigation and sidebar actions. The Sync tab flows through
 * SyncTabContent into CompactTabStack, which hands its top destination to CompactPageContent to
 * choose a page. The measurement helpers are hooked into onSizeChanged, so a pixel size becomes a
 * Dp value that other layout code can read. dispatchTabSelection first asks
 * ShellHostState.navigateTo for an event, reacts to it, and then may switch the workspace.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.velnoro.player.ui.shell.compact.CompactBackSwipeState
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.CompactNavState
import com.velnoro.player.ui.shell.compact.CompactNoticeBanner
import com.velnoro.player.ui.shell.compact.CompactShellController
import com.velnoro.player.ui.shell.compact.CompactTrackPageTransition
import com.velnoro.player.ui.shell.compact.NavigationEvent
import com.velnoro.player.ui.shell.compact.ReferenceCountedContent
import com.velnoro.p3.ui.shell.compact.contextmenu.ContextMenuState
import com.velnoro.app.ui.shell.compact.library.CompactTrackView
import com.velnoro.app.ui.shell.compact.library.CompactViewSwitch
import com.velnoro.player.ui.shell.compact.sheetSettleModifier
import com.velnoro.app.ui.shell.dialogs.MergeSourceSelection
import com.velnoro.app.ui.shell.library.LibraryState
import com.velnoro.app.ui.shell.library.LibraryVisualization
import com.velnoro.app.ui.shell.sidebar.SidebarAction
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.p3.ui.shell.workspace.WorkspaceState
import com.velnoro.p3.ui.shell.workspace.isWithinSyncWorkspace

// This section holds the composable page and frame helpers that build the compact
// shell's pages, plus small state-writing and dispatch helpers.
// Members used here and declared elsewhere in this file:
//   fun compactSheetPlayPauseButton(controller: CompactShellController, modifier: Modifier)
//   fun compactSheetTransportSlot(controller: CompactShellController, visible: Boolean)
//   fun compactMiniPlayerSlot(controller: CompactShellController, state: State<Any?>, onClick: () -> Unit, modifier: Modifier)
//   fun CompactSyncResolvePage(content: @Composable () -> Unit)
//   fun CompactNestedSyncResolvePage(primary: @Composable () -> Unit, secondary: @Composable () -> Unit, tag: String)
//   fun CompactTabStack(tab: MobileShellTab, entry: CompactDestination?, shellHost: ShellHostState, holder: SaveableStateHolder, tag: String, backSwipeState: CompactBackSwipeState, modifier: Modifier, content: @Composable (CompactDestination?) -> Unit)

@Composable
private fun CompactPageContent(
    syncContent: @Composable () -> Unit,
    duplicatesPrimaryPane: @Composable () -> Unit,
    duplicatesSecondaryPane: @Composable () -> Unit,
    combineListsPrimaryPane: @Composable () -> Unit,
    combineListsSecondaryPane: @Composable () -> Unit,
    destination: CompactDestination?,
) {
    // A null destination means the Sync tab's root page. The two known nested destinations each
    // get a primary and secondary pane pair with their own tag. Any other destination renders
    // nothing here.
    when (destination) {
        null -> CompactSyncResolvePage(content = syncContent)
        CompactDestination.ResolveDuplicates -> CompactNestedSyncResolvePage(
            primary = duplicatesPrimaryPane,
            secondary = duplicatesSecondaryPane,
            tag = "ui-shell:shell:compact-page:resolve-duplicates",
        )

        CompactDestination.CombineLists -> CompactNestedSyncResolvePage(
            primary = combineListsPrimaryPane,
            secondary = combineListsSecondaryPane,
            tag = "ui-shell:shell:compact-page:combine-lists",
        )

        else -> Unit
    }
}

@Composable
private fun AnimatedVisibilityScope.SyncTabContent(
    compactNav: CompactNavState,
    shellHost: ShellHostState,
    compactSaveableStateHolder: SaveableStateHolder,
    compactBackSwipeState: CompactBackSwipeState,
    mobileContentBottomPadding: Dp,
    syncContent: @Composable () -> Unit,
    duplicatesPrimaryPane: @Composable () -> Unit,
    duplicatesSecondaryPane: @Composable () -> Unit,
    combineListsPrimaryPane: @Composable () -> Unit,
    combineListsSecondaryPane: @Composable () -> Unit,
) {
    // The entry is read from compactNav's top entry for the Sync tab on each composition, so the
    // page shown follows that stack. The bottom padding is applied to the whole stack.
    CompactTabStack(
        tab = MobileShellTab.Sync,
        entry = compactNav.topEntry(MobileShellTab.Sync),
        shellHost = shellHost,
        holder = compactSaveableStateHolder,
        tag = "sync:root",
        backSwipeState = compactBackSwipeState,
        modifier = Modifier.padding(bottom = mobileContentBottomPadding),
    ) { destination ->
        CompactPageContent(
            syncContent = syncContent,
            duplicatesPrimaryPane = duplicatesPrimaryPane,
            duplicatesSecondaryPane = duplicatesSecondaryPane,
            combineListsPrimaryPane = combineListsPrimaryPane,
            combineListsSecondaryPane = combineListsSecondaryPane,
            destination = destination,
        )
    }
}

/**
 * Calls the slot directly and adds no layout or modifiers of its own.
 */
@Composable
private fun InvokeComposable(content: @Composable () -> Unit) {
    content()
}

@Composable
private fun CompactDetailFullPane(
    controller: CompactShellController,
    closeGesture: Modifier,
) {
    // The closeGesture modifier is applied to the play/pause button itself.
    compactSheetPlayPauseButton(controller, closeGesture)
}

@Composable
private fun RenderOverlay(controller: CompactShellController?, transportSuppressedReferences: ReferenceCountedContent?, boxScope: BoxScope) {
    // Nothing is drawn without a controller. The transport is visible when the reference-counted
    // holder is null or has no references; a holder with references hides it.
    if (controller != null) {
        compactSheetTransportSlot(
            controller,
            visible = transportSuppressedReferences == null || !transportSuppressedReferences.hasReferences,
        )
    }
}

@Composable
private fun BoxWithConstraintsScope.CompactLibraryScaffold(
    contextMenuState: ContextMenuState,
    fullPageAggregatorControls: Boolean,
    inspectorSheetPeek: Dp,
    libraryPaneState: LibraryState,
    sidebarState: SidebarState,
    compactSyncAggregatorDetail: @Composable BoxScope.(Dp, Dp, Modifier) -> Unit,
    mergeSourceSelection: MergeSourceSelection,
    sheetState: CompactSheetState,
    transportBinding: CompactShellController?,
    requestTransportSuppressed: ReferenceCountedContent?,
) {
    // The context counts as open while a menu is showing or while one is suppressed. This flag is
    // passed as the last argument to the inspector sheet.
    val libraryContextOpen = contextMenuState.current != null || contextMenuState.hasSuppressed
    CompactInspectorSheet(
        fullPageAggregatorControls,
        inspectorSheetPeek,
        libraryPaneState,
        sidebarState,
        compactSyncAggregatorDetail,
        mergeSourceSelection,
        sheetState,
        { RenderOverlay(transportBinding, requestTransportSuppressed, this) },
        libraryContextOpen,
    )
}

private fun GraphicsLayerScope.applyTabTransform(
    transitionState: CompactTrackPageTransition,
    reducedMotion: Boolean,
    scope: BoxWithConstraintsScope,
) {
    // The exit frame is chosen by reducedMotion. Its offsetFraction is scaled by the maximum width
    // in pixels, so a fraction of 0.25 with maxWidth 1080 gives a translationX of 270 px. Using
    // the same scale on both axes keeps the aspect ratio.
    val exitFrame = transitionState.exitSpec(reducedMotion)
    translationX = exitFrame.offsetFraction * scope.constraints.maxWidth
    alpha = exitFrame.alpha
    scaleX = exitFrame.scale
    scaleY = exitFrame.scale
}

// Slide offsets that span the full measured size.
private fun initialOffset(fullSize: Int): Int = fullSize

private fun targetOffset(fullSize: Int): Int = fullSize

/**
 * Converts the reported height from pixels to Dp inside the density scope and stores it in
 * measuredWidth. For example, 300 px at density 2.0 becomes 150.dp.
 */
private fun storeMeasuredWidth(density: Density, measuredWidth: MutableState<Dp>, size: IntSize) {
    with(density) {
        measuredWidth.value = size.height.toDp()
    }
}

@Composable
private fun AnimatedVisibilityScope.DrawerMeasuredContent(
    controller: CompactShellController,
    state: State<Any?>,
    shellHost: ShellHostState,
    density: Density,
    measuredWidth: MutableState<Dp>,
) {
    // Remembering the bound reference keyed on shellHost keeps the same function object across
    // recompositions. It is replaced only when shellHost changes.
    val onClick = remember(shellHost) { shellHost::openNowPlaying }
    compactMiniPlayerSlot(
        controller,
        state,
        onClick,
        sheetSettleModifier(Modifier, remember(shellHost) { shellHost::expandNowPlaying })
            .onSizeChanged(
                remember(density) {
                    { size: IntSize -> storeMeasuredWidth(density, measuredWidth, size) }
                },
            ),
    )
}

/**
 * Same pixel-to-Dp conversion as the other measure helpers, writing the height into
 * measuredHeight.
 */
private fun storeMeasuredSize(density: Density, measuredHeight: MutableState<Dp>, size: IntSize) {
    with(density) {
        measuredHeight.value = size.height.toDp()
    }
}

private fun dispatchTabSelection(
    shellHost: ShellHostState,
    compactSheetState: CompactSheetState,
    tracksDestination: CompactDestination.Tracks?,
    onLibraryRetap: () -> Unit,
    onPopToRoot: (Boolean) -> Unit,
    onSearchRetap: () -> Unit,
    workspaceState: WorkspaceState,
    onSidebarAction: (SidebarAction) -> Unit,
    tabName: String,
) {
    // valueOf throws IllegalArgumentException unless tabName exactly matches a MobileShellTab
    // constant name.
    val destinationTab = MobileShellTab.valueOf(tabName)
    // navigateTo also receives whether the details sheet is open, and the event it returns decides
    // the reaction. A null event does nothing.
    when (val event = shellHost.navigateTo(destinationTab, compactSheetState.isOpen)) {
        // A scroll-to-top retap acts only on the Library tab, and only when a Tracks destination
        // exists. In every other case it is ignored.
        NavigationEvent.ScrollToTop -> if (destinationTab == MobileShellTab.Library && tracksDestination != null) {
            onLibraryRetap()
        }

        NavigationEvent.CloseDetailsSheet -> compactSheetState.close()
        is NavigationEvent.PopToRoot -> {
            // The callback is told whether a compact page was popped. Search additionally gets its
            // retap callback after the pop.
            onPopToRoot(event.poppedCompactPage)
            if (destinationTab == MobileShellTab.Search) {
                onSearchRetap()
            }
        }
        null -> Unit
    }
    // Runs after the event handling, whatever the event was. Selecting Sync while the current
    // workspace step lies outside the sync workspace requests the SyncAndResolve workspace through
    // the sidebar action.
    if (destinationTab == MobileShellTab.Sync && !workspaceState.currentStep.isWithinSyncWorkspace) {
        onSidebarAction(SidebarAction.SelectWorkspace(ShellWorkspace.SyncAndResolve))
    }
}

/**
 * Same conversion as storeMeasuredSize: the pixel height becomes Dp and is written into
 * measuredHeight.
 */
private fun storeMeasuredHeight(density: Density, measuredHeight: MutableState<Dp>, size: IntSize) {
    with(density) {
        measuredHeight.value = size.height.toDp()
    }
}

/**
 * Resets the flag to false. Writing the same value again is harmless.
 */
private fun clearFlag(flagState: MutableState<Boolean>) {
    flagState.value = false
}

private fun storeDpValue(dpState: MutableState<Dp>, dpValue: Dp) {
    dpState.value = dpValue
}

@Composable
private fun RenderSidebarSection(
    content: @Composable () -> Unit,
    noticeState: CompactNoticeState,
    hideNotice: Boolean,
) {
    // The content is drawn first and the banner after it. hideNotice forces a null notice, but the
    // dismiss handler is still passed.
    content()
    CompactNoticeBanner(
        notice = if (hideNotice) null else noticeState.notice,
        onDismiss = noticeState.onDismissNotice,
    )
}

private fun notifySearchChanged(
    reviewState: ReviewScreenState,
    onQueryChanged: (String) -> Unit,
    query: String,
) {
    // The same query goes to the review state first and then to the caller's callback.
    reviewState.onSearchChanged(query)
    onQueryChanged(query)
}

private fun emitSearchEvents(onAction: (SidebarAction) -> Unit, onQuery: (String) -> Unit, tab: String, query: String) {
    // The tab-selection action is emitted before the query, so receivers see the tab change first.
    onAction(SidebarAction.SelectTab(tab))
    onQuery(query)
}

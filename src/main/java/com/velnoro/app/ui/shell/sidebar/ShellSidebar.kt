/*
 * Builds the app shell's sidebar in Compose and turns user input into SidebarAction values for the
 * caller. ShellSidebar provides the sidebar's composition locals and hands off to SidebarPanel,
 * which clears focus on taps that end outside a stored rect and shows either a loading column or
 * ShellSidebarContent. ShellSidebarContent splits a Ready model into its sources, captured and
 * filters sections, keeps the Lists and Files scope filters and the pinned rows, and passes
 * everything to SidebarContent, whose lazy list populateSidebarItems fills with search results or
 * with the All, Lists, Filters or Files mode. In All mode, groupSourceEntries folds the flat items
 * into source groups, and a SidebarRowIndex built around remembered state carries cached children
 * across model updates and maps the selection to a row for scrolling. Arrow keys move a cursor
 * over the visible ids and select as they go, and list rows open an options popup on a right
 * click.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.velnoro.app.ui.shell.dialogs.CombineDetachListsActions
import com.velnoro.app.ui.shell.dialogs.CreateListDialogController
import com.velnoro.app.ui.shell.dialogs.CreateListDialogHost
import com.velnoro.app.ui.shell.dialogs.CreateListRequest
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.ui.tags.ListPresentationKind
import org.koin.compose.koinInject
import com.velnoro.app.ui.shell.dialogs.LocalActions
import com.velnoro.app.ui.shell.dialogs.LocalTags
import com.velnoro.app.ui.shell.dialogs.findTag
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedPlaylistDialogViewModel
import com.velnoro.app.ui.shell.inbox.LocalInboxController
import com.velnoro.app.ui.shell.library.LocalTextInputFocusState
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleSemanticIcon
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleChipSize
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.keyboard.KeyIntent
import com.velnoro.p3.ui.keyboard.KeyScope
import com.velnoro.p3.ui.keyboard.onPreviewKey
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel.SidebarItem
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.p3.ui.testtags.TestTags
import com.velnoro.p3.ui.shell.sidebar.LocalSidebarState
import com.velnoro.p3.ui.shell.sidebar.SidebarLazyScrollArea
import com.velnoro.music.ui.designsystem.icons.ListIcons
import com.velnoro.p3.domain.core.ListIconKey
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.playlist.ui.dnd.DragBoundsRegistry
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.playlist.ui.dnd.LocalDragKey
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.Locale
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.collections.emptyList
import kotlinx.coroutines.delay

/**
 * Runs a fresh gesture loop for each touch and hands it to AwaitTapThenInvoke with onDismiss.
 * Keying pointerInput on onDismiss restarts the loop when a new callback arrives, so a stale one
 * is never called; SidebarContent remembers its callback on the search flag, the query and the
 * change handler, which keeps the loop from restarting on every recomposition.
 */
private fun Modifier.dismissOnOutsideTap(
    onDismiss: () -> Unit,
): Modifier = pointerInput(onDismiss) {
    awaitEachGesture { AwaitTapThenInvoke(onDismiss).run { awaitTap() } }
}

/**
 * Returns a new set with filter removed if it is present and added otherwise, leaving the receiver
 * as it was, so callers store the result back into their state. Example: {Combined,
 * Pending}.toggled(Pending) is {Combined}, and {Combined}.toggled(Empty) is {Combined, Empty}.
 */
internal fun <T> Set<T>.toggled(filter: T): Set<T> =
    if (contains(filter)) this - filter else this + filter

/**
 * True only when the list has no items and neither flag is set; one item or either flag makes it
 * false. SidebarSourceRootRow calls it on a source's children with the visibility and populating
 * flags, so it holds for an empty source that is neither visible nor still populating.
 */
fun List<SidebarUiModel.SidebarItem>.isUnfiltered(filterActive: Boolean, searchActive: Boolean): Boolean =
    isEmpty() && !filterActive && !searchActive

/**
 * Stacks its content at full width, start-aligned, with the design system's item gap between
 * children.
 */
@Composable
private fun SidebarModeColumn(
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemGap),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Builds the SidebarRowIndex for All mode from the flat source items. The grouping is recomputed
 * only when the list changes. The child cache map and the id set are remembered once and live as
 * long as this call site, so they carry over between model updates.
 */
@Composable
private fun rememberAllModeSources(list: List<SidebarUiModel.SidebarItem>): SidebarRowIndex {
    val style = LocalSidebarStyle.current
    val groups = remember(list) { groupSourceEntries(list) }
    val selectionMap = remember { mutableStateMapOf<String, List<SidebarUiModel.SidebarItem>>() }
    val previousIds = remember { mutableStateSetOf<String>() }
    // Without a Ready state in LocalSidebarStyle the style is null, and new source roots are not
    // animated.
    val animate = style?.animateNewSourceRoots ?: false
    // The sync lambda is rebuilt only when the groups or the animate flag change. SideEffect still
    // runs it after every composition that commits, so the cached children follow the latest
    // groups.
    val syncEffect = remember(groups, animate) {
        { syncSelectionState(groups, selectionMap, previousIds, animate) }
    }
    SideEffect(syncEffect)
    // A new SidebarRowIndex is built on each composition, but around the same remembered map and
    // set, so anything written through one instance is seen through the next.
    return SidebarRowIndex(groups, selectionMap, previousIds, animate)
}

/**
 * Fills the All mode lazy list in a fixed order: the workspace rows, the pinned block if there is
 * one, the sources header, an add-source button when there are no sources, each source root
 * followed by its children, the captured block if there is one, and the filters section.
 * ShellSidebarContent scrolls to the position of a key in SidebarRowIndex.buildRowIds, so that
 * list must follow this same order and the same pinned and captured conditions.
 */
private fun populateSidebarList(
    scope: LazyListScope,
    sourceIndex: SidebarRowIndex,
    promo: @Composable () -> Unit,
    pinnedItems: List<SidebarEntry>,
    itemRows: List<SidebarUiModel.SidebarItem>,
    filterRows: List<SidebarUiModel.SidebarItem>,
    activeSearch: String,
    selection: ShellWorkspace,
    onAction: (SidebarAction) -> Unit,
) {
    // Stable string keys let the lazy list keep each item's state and animate it by identity when
    // rows above it appear or vanish.
    scope.item(key = "workspace") { LazyItemBox(this, promo) }

    if (pinnedItems.isNotEmpty()) {
        scope.item(key = "pinned") {
            // The lambda given as isPinned is the library-selection test, so a pinned row is drawn
            // selected when it is the current library row.
            PinnedSidebarSection(pinnedItems, { key -> isLibrarySelection(selection, activeSearch, key) }, onAction, animatedItemModifier(this))
        }
    }

    scope.item(key = "sources-header", content = ShellSidebarComposables.sourcesHeaderLambda)

    // With no source groups, a button takes the place of the sources and sends
    // OpenAddSourceSettings.
    if (sourceIndex.groups.isEmpty()) {
        scope.item(key = "sources-empty") {
            ActionBox(onAction, this)
        }
    }

    // Each source becomes one root item keyed source:<id>, followed by one lazy item per child, so
    // a long source composes only the children that scroll into view.
    sourceIndex.groups.forEach { group ->
        scope.item(key = sourceKey(group.source.id)) {
            SidebarSourceRootRow(group, sourceIndex, isLibrarySelection(selection, activeSearch, group.source.id), onAction, animatedItemModifier(this))
        }
        // The children are asked of the row index for this group; the item count and the key
        // lambda below both read this same list, so their indices line up.
        val children = sourceIndex.childrenFor(group)
        // Keys pair the source id with the child id: source s1 and child c7 give
        // source:s1/child:c7. A child id shared by two sources therefore still yields two distinct
        // keys. Every child row has the same null content type.
        scope.items(
            count = children.size,
            key = { index -> itemKey(group, children[index]) },
            contentType = { null },
        ) { i ->
            val child = children[i]
            Box(
                modifier = animatedItemModifier(this),
                contentAlignment = Alignment.TopStart,
            ) {
                SidebarItemRow(
                    item = child,
                    isSelected = isLibrarySelection(selection, activeSearch, child.id),
                    onAction = onAction,
                )
            }
        }
    }

    // The captured block is added only when its section has items; buildRowIds is told the same
    // through its second flag.
    if (itemRows.isNotEmpty()) {
        scope.item(key = "captured") {
            SidebarItemList(itemRows, onAction, selection, activeSearch, animatedItemModifier(this))
        }
    }

    // The filters section is always added, even with no filter rows, so its title stays in place.
    scope.item(key = "filters") {
        SidebarSection(title = "Filters", modifier = animatedItemModifier(this)) {
            SidebarItemList(filterRows, onAction, selection, activeSearch, Modifier)
        }
    }
}

// Registers the sidebar while it is shown; the returned callback unregisters it.
val LocalSidebarAction = staticCompositionLocalOf<() -> () -> Unit> { { {} } }
/**
 * Holds a rect that SidebarPanel's tap listener compares with the release point; a tap ending
 * outside it clears focus. Without a provider the default is a state holding null.
 */
val LocalSidebarBounds = staticCompositionLocalOf<MutableState<Rect?>> { mutableStateOf(null) }
/**
 * Holds the Ready state while the sidebar has one and null while loading. Rows read flags such as
 * animateNewSourceRoots, isPopulating and showSyncResolveStatus from it, each with its own
 * fallback when it is null.
 */
val LocalSidebarStyle = staticCompositionLocalOf<SidebarState.Ready?> { null }

/**
 * Sidebar composable. Provides the sidebar's composition locals (bounds, drag key, dialog
 * actions, tags, ready state and selection state) and lays out [SidebarPanel] inside them.
 */
@Composable
fun ShellSidebar(
    sidebarState: SidebarState, searchText: String, workspace: ShellWorkspace, loading: Boolean, onItemSelected: (SidebarAction) -> Unit, mode: SidebarMode, expanded: Boolean, activeKey: String, onModeChanged: (SidebarMode) -> Unit, onQueryChanged: (String) -> Unit, onExpandedChange: (Boolean) -> Unit, modifier: Modifier = Modifier,
    sourcesHeader: (@Composable (Modifier, @Composable () -> Unit) -> Unit)? = null,
    menuItems: (@Composable () -> Unit)? = null, combineDetachActions: CombineDetachListsActions? = CombineDetachListsActions({ _ -> }, { _, _, _ -> }
        ), tags: List<Tag>? = emptyList(), focusRequester: FocusRequester? = null,
    popover: (@Composable () -> Unit)? = null,
    counter: SidebarCounter = SidebarCounter(),
    ) {
    // The rect shared with SidebarPanel's tap listener as searchBoundsState and provided to
    // descendants as LocalSidebarBounds. It starts null, which the listener treats as a tap
    // outside.
    val bounds_state = remember { mutableStateOf<Rect?>(null) }
    val registerSidebar = LocalSidebarAction.current
    // Registers through LocalSidebarAction on entry and calls the returned unregister callback on
    // disposal. A new registering function from the provider disposes the old registration before
    // the new one runs.
    DisposableEffect(registerSidebar) {
        val unregister = registerSidebar()
        onDispose { unregister() }
    }

    // Layout coordinates of the whole panel, written on every layout pass and used to map a tap's
    // local position into window coordinates.
    val panel_state = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val focusManager = LocalFocusManager.current
    // The drop target under a drag's pointer (dragTargetKey), so the row it names shows as hovered;
    // remember keeps the same State instance as the provided value on every recomposition.
    val dragKey = remember { derivedStateOf { dragTargetKey() ?: "sidebar" } }

    // The sidebar's tree reads these locals. Passing null for combineDetachActions keeps the outer
    // LocalActions, while the default argument supplies no-op actions. LocalSidebarGroup gets one
    // SidebarSelectionState that is remembered for the life of this sidebar.
    CompositionLocalProvider(
        LocalSidebarBounds provides bounds_state,
        LocalDragKey provides dragKey,
        LocalActions provides (combineDetachActions ?: LocalActions.current),
        LocalTags provides tags.orEmpty(),
        LocalSidebarStyle provides (sidebarState as? SidebarState.Ready),
        LocalSidebarGroup provides remember { SidebarSelectionState() },
    ) {
        // The arguments are passed by position, so their order must match SidebarPanel's parameter
        // list. loading, expanded and activeKey land in the slots named focusRestored,
        // multiSelectEnabled and searchQuery.
        SidebarPanel(modifier, focusManager, panel_state, bounds_state, sidebarState, searchText, workspace, loading, onItemSelected, mode, expanded, activeKey, onModeChanged, onQueryChanged, onExpandedChange, sourcesHeader, menuItems, focusRequester, popover, counter)
    }
}

/**
 * Shows the Lists mode: the saved lists narrowed by the active scope filters, or an empty-state
 * line. When no filter is set, a Create list button comes with that line.
 */
@Composable
private fun ListsModeContent(
    items: List<ShellSidebarListItem>,
    listScopeFilters: Set<ListScopeFilter>,
    searchText: String,
    selectedKey: String,
    workspace: ShellWorkspace,
    onAction: (SidebarAction) -> Unit
) {
    val metricsState = LocalMetricsState.current

    // The filter reads metricsState.value only when the Empty filter is set, so derivedStateOf
    // re-evaluates on count changes just in that case. remember rebuilds the derived state when
    // the items, the filters or the metrics holder change. Example: with filters {Empty}, a list
    // whose metric totalCount is 0 stays and one with 3 is dropped.
    val filteredItems by remember(items, listScopeFilters, metricsState) {
        androidx.compose.runtime.derivedStateOf {
            items.filter { it.matchesFilters(listScopeFilters) { metricsState.value.metrics } }
        }
    }

    // Without lists (and with no scope filter) the user is offered a new one, made on the sources
    // chosen in the create-list dialog, as a list's options make one.
    var creating by remember { mutableStateOf<CreateListRequest?>(null) }
    // The dialog host is composed only while a request is pending; dismissing it clears the
    // request.
    creating?.let { request -> CreateListDialogHost(request, koinInject<CreateListDialogController>(), onDismiss = { creating = null }) }
    // Starts as an empty list and then follows the repository, so a Create list press before the
    // first emission builds a request with no sources.
    val sources by koinInject<SourceRepository>().observeAll().collectAsState(emptyList())
    SidebarSection(null) {
        if (filteredItems.isEmpty()) {
            // The message tells apart an empty library ("No lists saved") from a filter that
            // matched nothing ("No matches") by whether any scope filter is set.
            EmptyStateText(if (listScopeFilters.isEmpty()) "No lists saved" else "No matches")
            // The new list is a Playlist made on every source the repository has reported so far.
            if (listScopeFilters.isEmpty()) EmptyListsAction { creating = CreateListRequest(ListPresentationKind.Playlist, sources.map { it.source }) }
        }
        filteredItems.forEach { item ->
            SidebarListRow(item, isLibrarySelection(workspace, selectedKey, item.id), onAction)
        }
    }
}

/**
 * Shows the saved filters. The empty-state line is placed above the list rather than replacing it,
 * and with no items the list adds no rows.
 */
@Composable
private fun FilterModeContent(
    items: List<SidebarUiModel.SidebarItem>,
    searchText: String,
    workspace: ShellWorkspace,
    onAction: (SidebarAction) -> Unit,
) {
    SidebarSection(null) {
        if (items.isEmpty()) EmptyStateText("No filters saved")
        SidebarItemList(items, onAction, workspace, searchText, Modifier)
    }
}

/**
 * Shows the Files mode rows, which the caller has already narrowed by the file scope filters;
 * hasFilesError is true exactly when any file scope filter is set (see populateSidebarItems).
 */
@Composable
private fun FilesModeContent(
    items: List<SidebarUiModel.SidebarItem>,
    hasFilesError: Boolean,
    searchText: String,
    workspace: ShellWorkspace,
    onAction: (SidebarAction) -> Unit,
) {
    SidebarSection(null) {
        if (items.isEmpty()) {
            // A scope filter that matches nothing says so; without one the user is offered a folder.
            if (hasFilesError) EmptyStateText("No matches") else EmptyFoldersAction { onAction(SidebarAction.OpenAddFileSource) }
        }
        SidebarItemList(items, onAction, workspace, searchText, Modifier)
    }
}

/**
 * Shows search results for the current mode. Matching uses the trimmed, lower-cased query, so "
 * Rock " becomes "rock". Lists mode matches list labels by substring; All, Filters and Files match
 * model entries through filterEntries or matchesQuery. A blank query gives no results in any mode.
 */
@Composable
private fun SearchModeContent(
    state: SidebarState.Ready,
    mode: SidebarMode,
    searchText: String,
    selectedKey: String,
    workspace: ShellWorkspace,
    onAction: (SidebarAction) -> Unit,
) {
    val trimmedSearch = searchText.trim().lowercase()
    val itemMatches = when (mode) {
        SidebarMode.All -> if (trimmedSearch.isBlank()) emptyList() else filterEntries(state.searchModel, trimmedSearch)
        SidebarMode.Filters -> if (trimmedSearch.isBlank()) emptyList() else getFilterEntries(state.searchModel).filter { matchesQuery(it, trimmedSearch) }
        // Files results keep only entries that isResolvable accepts, and drop the source:files
        // entry itself.
        SidebarMode.Files -> if (trimmedSearch.isBlank()) emptyList() else filterEntries(state.searchModel, trimmedSearch).filter { isResolvable(it) && it.key != "source:files" }
        else -> emptyList()
    }
    // List labels are searched only in Lists mode, and in that mode itemMatches is always empty
    // through the else branch. So at most one of the two result lists has rows.
    val listMatches = if (trimmedSearch.isBlank() || mode != SidebarMode.Lists) {
        emptyList()
    } else {
        state.listItems.filter { it.label.lowercase().contains(trimmedSearch) }
    }
    SidebarSection(null) {
        // One "No matches" line covers both kinds of result.
        if (listMatches.isEmpty() && itemMatches.isEmpty()) EmptyStateText("No matches")
        listMatches.forEach { item -> SidebarListRow(item, isLibrarySelection(workspace, selectedKey, item.id), onAction) }
        SidebarItemList(itemMatches, onAction, workspace, selectedKey, Modifier)
    }
}

/** Returns true if the filter set is empty or holds the item's scope filter. */
private fun matchesFilter(item: SidebarItem, filter: Set<FileScopeFilter>): Boolean {
    // An empty set means no scope filter is active, so every item passes.
    if (filter.isEmpty()) return true
    // An item that toScopeFilter can't map gives null, which is never in the set, so it is hidden
    // as soon as any filter is set.
    return toScopeFilter(item) in filter
}

/** Extracts the FileScopeFilter that best represents item's primary format. */
private fun toScopeFilter(item: SidebarItem): FileScopeFilter? =
    when (item) {
        is SidebarItem.MetricSourceItem -> scopeFilterFromName(item.sourceName)
        is SidebarItem.DropItem -> item.format?.let(::scopeFilterFromName)
        else -> null
    }

/**
 * Matches the name after normalizeKey, so only the normalized form has to equal one of these keys.
 * Several names map to one filter: cd and vinyl both give Disc. Any other name gives null.
 */
private fun scopeFilterFromName(rawName: String): FileScopeFilter? =
    when (normalizeKey(rawName)) {
        "usb" -> FileScopeFilter.Usb
        "harddrive", "externalharddrive" -> FileScopeFilter.HardDrive
        "files", "file", "localfolder" -> FileScopeFilter.Folder
        "disc", "cd", "vinyl" -> FileScopeFilter.Disc
        else -> null
    }

/**
 * Shows the inbox row only when an inbox controller is provided and it reports itself enabled;
 * otherwise nothing is composed.
 */
@Composable
private fun InboxSidebarRow(
    query: String,
    workspace: ShellWorkspace,
    dragInteraction: SidebarUiModel.DragInteraction,
    onSelect: (SidebarAction) -> Unit,
) {
    // Without a controller neither the row nor any flow collection is set up.
    val controller = LocalInboxController.current ?: return
    val enabled by controller.enabled.collectAsState()
    if (!enabled) return

    // The badge and the accessible name carry the new count only when it is above zero. 3 new
    // gives the badge "3" and "Chorus feed, 3 new"; 0 gives no badge and plain "Chorus feed".
    val newCount by controller.newCount.collectAsState()
    val inboxRowState =
        SidebarRowPresentation(
            label = "Chorus feed",
            icon = SidebarIcon.Vector(AppIcons.musicNotes),
            selected = workspace == ShellWorkspace.Library && query == "inbox:all",
            badgeLabel = newCount.takeIf { it > 0 }?.toString(),
            accessibleName = if (newCount > 0) "Chorus feed, $newCount new" else "Chorus feed",
            testTag = TestTags.sidebarItem("inbox:all"),
        )

    // A click sends SelectLibraryItem for inbox:all, the same key the selected check compares
    // with.
    SidebarNavItem(
        item = SidebarNavItemModel(presentation = inboxRowState, dragInteraction = dragInteraction),
        callbacks = SidebarNavItemCallbacks(onClick = { onSelect(SidebarAction.SelectLibraryItem("inbox:all")) }),
    )
}

/** True when the library workspace is open and [key] is the selected row. */
private fun isLibrarySelection(
    workspace: ShellWorkspace,
    selectedKey: String,
    key: String,
): Boolean = workspace == ShellWorkspace.Library && selectedKey == key

/**
 * True when the row is the library selection and is not already shown as part of a
 * multi-selection. Example: with multi-select on and the key in multiSelectedKeys it is false.
 * With multi-select off it is true for the selected key, whatever the set holds.
 */
internal fun showsSingleSelection(
    multiSelectEnabled: Boolean,
    multiSelectedKeys: Set<String>,
    workspace: ShellWorkspace,
    selectedKey: String,
    key: String,
): Boolean = isLibrarySelection(workspace, selectedKey, key) && (!multiSelectEnabled || key !in multiSelectedKeys)

private fun showsPrimarySelection(
    multiSelectedKeys: Set<String>,
    multiSelectEnabled: Boolean,
    workspace: ShellWorkspace,
    selectedKey: String,
    key: String,
): Boolean = isLibrarySelection(workspace, selectedKey, key) && (key !in multiSelectedKeys || multiSelectEnabled)

private fun selectionHandler(
    onToggleMultiSelect: (String, Boolean) -> Unit,
    onSelect: (SidebarAction) -> Unit,
    multiSelectEnabled: Boolean,
): (SidebarAction) -> Unit = { action ->
    // With multi-select on, choosing a library row adds it to the selection instead.
    if (multiSelectEnabled && action is SidebarAction.SelectLibraryItem) onToggleMultiSelect(action.itemId, true) else onSelect(action)
}

private fun emptyCallback(): (() -> Unit)? = null

private fun ignoreStringArg(value: String): Unit = Unit

private fun ignoreListItemAction(
    key: String,
    type: SidebarListItemType,
    scope: SidebarListCombinationScope,
) = Unit

private fun DisposableEffectScope.DisposeCallback(
    value: (() -> (() -> Unit)?)?,
): DisposableEffectResult {
    val callback = value?.invoke()
    return onDispose { callback?.invoke() }
}

/**
 * Gives the key that DragBoundsRegistry.findKeyAt returns for the drag's start offset. It is null
 * when no drag is active or no start offset is known, and ShellSidebar then falls back to
 * "sidebar".
 */
private fun dragTargetKey(): String? =
    if (!DragState.isActive) {
        null
    } else {
        DragState.startOffset
            ?.let { offset -> DragBoundsRegistry.findKeyAt(offset) }
    }

/**
 * Called from onGloballyPositioned, so the state holds the panel's most recently reported
 * coordinates.
 */
private fun MutableState<LayoutCoordinates?>.updateCoordinates(coords: LayoutCoordinates) {
    value = coords
}

/**
 * Chooses what to show by state: a loading column while loading, or the full sidebar content for a
 * Ready state.
 */
@Composable
private fun ColumnScope.SidebarColumnContent(
    state: SidebarState,
    query: String,
    workspace: ShellWorkspace,
    focusRestored: Boolean,
    onSelect: (SidebarAction) -> Unit,
    mode: SidebarMode,
    multiSelectEnabled: Boolean,
    searchQuery: String,
    onModeChange: (SidebarMode) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onMultiSelectChange: (Boolean) -> Unit,
    chrome: (@Composable (Modifier, @Composable () -> Unit) -> Unit)?,
    extraContent: (@Composable () -> Unit)?,
    focusRequester: FocusRequester?,
    trailingContent: (@Composable () -> Unit)?,
    counter: SidebarCounter,
) {
    when (state) {
        SidebarState.Loading -> {
            SidebarLoadingState()
        }
        is SidebarState.Ready -> {
            // extraContent is wrapped, so ShellSidebarContent always gets a non-null slot, and
            // that slot draws nothing when no content was given.
            ShellSidebarContent(
                state,
                query,
                workspace,
                focusRestored,
                onSelect,
                mode,
                multiSelectEnabled,
                searchQuery,
                onModeChange,
                onSearchQueryChange,
                onMultiSelectChange,
                chrome,
                { extraContent?.invoke() },
                focusRequester,
                trailingContent,
                counter,
            )
        }
    }
}

/**
 * Wraps the sidebar in SidebarContainer at full height and records the panel's coordinates for the
 * tap listener below.
 */
@Composable
private fun SidebarPanel(
    modifier: Modifier,
    focusManager: FocusManager,
    coordinatesState: MutableState<LayoutCoordinates?>,
    searchBoundsState: MutableState<Rect?>,
    state: SidebarState,
    query: String,
    workspace: ShellWorkspace,
    focusRestored: Boolean,
    onSelect: (SidebarAction) -> Unit,
    mode: SidebarMode,
    multiSelectEnabled: Boolean,
    searchQuery: String,
    onModeChange: (SidebarMode) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onMultiSelectChange: (Boolean) -> Unit,
    chrome: (@Composable (Modifier, @Composable () -> Unit) -> Unit)?,
    extraContent: (@Composable () -> Unit)?,
    focusRequester: FocusRequester?,
    trailingContent: (@Composable () -> Unit)?,
    counter: SidebarCounter,
) {
    SidebarContainer(
        modifier =
            modifier
                .fillMaxHeight()
                .onGloballyPositioned { coordinatesState.updateCoordinates(it) }
                .pointerInput(Unit) {
                    // This listener observes all pointer events passively and does
                    // NOT consume them, so child clickables still receive taps
                    // normally. A tap outside the search field clears focus.
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        // A cancelled gesture gives null and ends this pass without touching
                        // focus.
                        val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                        val searchBounds = searchBoundsState.value
                        // The release point is mapped to window coordinates with the panel's last
                        // coordinates, so that it can be compared with the stored rect.
                        val position = coordinatesState.value?.localToWindow(up.position)
                        // Missing bounds or missing coordinates count as outside, so focus is
                        // cleared; only a release inside the rect keeps it. Example: a tap on a
                        // row ends outside the rect and clears focus, while the row's own click
                        // still runs.
                        if (searchBounds == null || position == null || !searchBounds.contains(position)) {
                            focusManager.clearFocus()
                        }
                    }
                },
        content = {
            SidebarColumnContent(
                state = state,
                query = query,
                workspace = workspace,
                focusRestored = focusRestored,
                onSelect = onSelect,
                mode = mode,
                multiSelectEnabled = multiSelectEnabled,
                searchQuery = searchQuery,
                onModeChange = onModeChange,
                onSearchQueryChange = onSearchQueryChange,
                onMultiSelectChange = onMultiSelectChange,
                chrome = chrome,
                extraContent = extraContent,
                focusRequester = focusRequester,
                trailingContent = trailingContent,
                counter = counter,
            )
        },
    )
}

private fun currentBounds(): MutableState<Rect?>? = null

private fun currentReadyState(): SidebarState.Ready? = null

/**
 * Applies a toolbar mode choice. The scope filters of both modes are cleared only when the mode
 * really changes. The mode callback, an empty query and false for the third callback are sent on
 * every choice, including a second pick of the current mode. ShellSidebarContent passes its
 * onExpandedChange as that third callback.
 */
private fun SidebarMode.onModeChanged(
    activeMode: SidebarMode,
    onSelectMode: (SidebarMode) -> Unit,
    onQueryChange: (String) -> Unit,
    onClearMultiSelect: (Boolean) -> Unit,
    activeFilters: MutableState<Set<ListScopeFilter>>,
    activeFileFilters: MutableState<Set<FileScopeFilter>>,
) {
    if (activeMode != this) {
        activeFilters.value = emptySet()
        activeFileFilters.value = emptySet()
    }
    onSelectMode(this)
    onQueryChange("")
    onClearMultiSelect(false)
}

/**
 * Writes the toggled copy back, so the state's readers see one change per click.
 */
private fun ListScopeFilter.toggleListScopeFilter(state: MutableState<Set<ListScopeFilter>>) {
    state.value = state.value.toggled(this)
}

private fun FileScopeFilter.toggleFileScopeFilter(state: MutableState<Set<FileScopeFilter>>) {
    state.value = state.value.toggled(this)
}

/** Moves the keyboard cursor, activates the cursor row, or removes it in filters mode. */
private fun KeyIntent.handleKeyEvent(
    visibleItems: List<String>,
    onSelect: (SidebarAction) -> Unit,
    focusRequester: FocusRequester,
    mode: SidebarMode,
    cursorKey: MutableState<String>,
): Boolean =
    when (this) {
        is KeyIntent.MoveCursor -> {
            // The step is clamped to one row either way, so a delta of 5 becomes 1. neighborItem
            // looks up the row next to the cursor in visibleItems; if there is one, the cursor
            // moves there and that row is selected at once.
            neighborItem(
                cursorKey.value,
                visibleItems,
                delta.coerceIn(-1, 1),
            )?.let { next ->
                cursorKey.value = next
                onSelect(SidebarAction.SelectLibraryItem(next))
            }
            // A move reports itself handled even when there is no neighbour, as at the first or
            // last row.
            true
        }
        KeyIntent.ActivateSelection -> {
            // The list's own requester is asked for focus before the cursor row is selected.
            focusRequester.requestFocus()
            onSelect(SidebarAction.SelectLibraryItem(cursorKey.value))
            true
        }
        // Removal deletes the cursor's filter only in Filters mode. In any other mode it returns
        // false, leaving the intent unhandled.
        KeyIntent.RemoveSelection ->
            if (mode == SidebarMode.Filters) {
                onSelect(SidebarAction.DeleteFilter(cursorKey.value))
                true
            } else {
                false
            }
        else -> false
    }

/**
 * Stores the node's bounds in window coordinates, the same space that localToWindow maps pointer
 * positions into.
 */
private fun MutableState<Rect?>.updateBounds(coords: LayoutCoordinates) {
    value = coords.boundsInWindow()
}

/**
 * Turns a Ready state into the sidebar body. It finds the sources, captured and filters sections
 * by id, keeps the Lists and Files scope filters, resolves the pinned entries, builds the list of
 * ids the keyboard walks, scrolls the selected row into view in All mode, and hands all of it to
 * SidebarContent under new pinned-id and expansion locals.
 */
@Composable
private fun ColumnScope.ShellSidebarContent(
    ready: SidebarState.Ready,
    searchQuery: String,
    workspace: ShellWorkspace,
    enabled: Boolean,
    onItemSelected: (SidebarAction) -> Unit,
    mode: SidebarMode,
    isSearching: Boolean,
    searchHint: String,
    onModeSelected: (SidebarMode) -> Unit,
    onQueryChanged: (String) -> Unit,
    onExpandedChange: (Boolean) -> Unit,
    chrome: (@Composable (modifier: Modifier, slot: @Composable () -> Unit) -> Unit)?,
    extraContent: @Composable () -> Unit,
    focusRequester: FocusRequester? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    counter: SidebarCounter?,
) {
    // Sections are found by id; a missing section gives null, and its rows are simply left out.
    val sourcesSection = ready.model.sections.firstOrNull { it.id == "sources" }
    val capturedSection = ready.model.sections.firstOrNull { it.id == "captured" }
    val filtersSection = ready.model.sections.firstOrNull { it.id == "filters" }
    // source:all and hidden:tracks are taken out of the sources here and drawn as the library and
    // hidden-tracks workspace rows instead.
    val allModeAllLists = sourcesSection?.items?.firstOrNull { it.id == "source:all" }
    val allModeHiddenTracks = sourcesSection?.items?.firstOrNull { it.id == "hidden:tracks" }
    val allModeSources =
        remember(sourcesSection) {
            sourcesSection?.items.orEmpty().filter { it.id != "source:all" && it.id != "hidden:tracks" }
        }
    // excludeFileSources builds the Files mode rows from the model; it runs again only when the
    // model object changes.
    val mergedListItems =
        remember(ready.model) {
            excludeFileSources(ready.model)
        }
    // Both scope filter sets are local to this composable and start empty; onModeChanged clears
    // them when the mode changes.
    val listsScopeFilters = remember { mutableStateOf<Set<ListScopeFilter>>(emptySet()) }
    val filesScopeFilters = remember { mutableStateOf<Set<FileScopeFilter>>(emptySet()) }
    val listState = rememberLazyListState()
    // Shared row index for scroll-to-selection.
    val rowIndex = rememberAllModeSources(allModeSources)
    // Receives the lazy list's window bounds from SidebarContent's onGloballyPositioned.
    val editorListBounds = remember { mutableStateOf<Rect?>(null) }
    // Reading the value here makes this composable recompose on a toggle, and using it as a
    // remember key rebuilds the filtered Files rows.
    val fileScopeFilters = filesScopeFilters.value
    val filteredFileItems =
        remember(mergedListItems, fileScopeFilters) {
            mergedListItems.filter { item -> matchesFilter(item, filesScopeFilters.value) }
        }

    // The pinned lists come from SidebarController through LocalPinnedItems (SidebarPinnedItems.kt).
    val rawPinnedEntries = LocalPinnedItems.current?.items.orEmpty()

    // Pinned keys that match no list item and no model item are dropped; see resolveSidebarItems.
    val pinnedItems =
        remember(rawPinnedEntries, ready.listItems, ready.model) {
            resolveSidebarItems(rawPinnedEntries, ready.listItems, ready.model)
        }
    // Pinned ids are only tracked in non-search All mode.
    val pinnedIds =
        if (mode == SidebarMode.All && !isSearching) {
            // A LinkedHashSet keeps the pins in their resolved order.
            pinnedItems.mapTo(LinkedHashSet()) { it.itemId }
        } else {
            emptySet()
        }

    // A local All-mode selection, handed to SidebarContent as the keyboard cursor's starting row.
    val allModeSelectedId = remember { mutableStateOf<String?>(null) }
    // A local All-mode selection that no longer matches the caller's value is dropped.
    LaunchedEffect(searchQuery) {
        // Example: with "a" stored and the value changing to "b", the stored value is cleared; if
        // it already equals "b", it stays.
        if (searchQuery != allModeSelectedId.value) {
            allModeSelectedId.value = null
        }
    }

    // The chrome slot is optional; without it no chrome row is drawn.
    if (chrome != null) {
        SidebarChrome(rowContainer = chrome)
    }

    // Mode picks go through onModeChanged with the current mode, so the filters reset only on a
    // real change.
    SidebarToolbar(
        mode,
        searchHint,
        { selected ->
            selected.onModeChanged(
                mode,
                onModeSelected,
                onQueryChanged,
                onExpandedChange,
                listsScopeFilters,
                filesScopeFilters,
            )
        },
        onQueryChanged,
        searching = isSearching,
        onSearchFocus = onExpandedChange,
        searchTag = "ui-shell:sidebar:toolbar",
    )

    // Scope bars appear only outside search, and only in Lists or Files mode when that mode has
    // rows to narrow. Filters that are set stay set while the bar is hidden.
    if (!isSearching) {
        when (mode) {
            SidebarMode.Lists -> {
                if (ready.listItems.isNotEmpty()) {
                    SidebarSecondaryScopeBar(SidebarSecondaryScopeMode.Lists) {
                        ListSecondaryScopeBar(listsScopeFilters.value) { filter ->
                            filter.toggleListScopeFilter(listsScopeFilters)
                        }
                    }
                }
            }
            SidebarMode.Files -> {
                if (mergedListItems.isNotEmpty()) {
                    SidebarSecondaryScopeBar(SidebarSecondaryScopeMode.Files) {
                        FileSecondaryScopeBar(filesScopeFilters.value) { filter ->
                            filter.toggleFileScopeFilter(filesScopeFilters)
                        }
                    }
                }
            }
            SidebarMode.Filters,
            SidebarMode.All,
            -> Unit
        }
    }

    // Created once here and handed to SidebarContent, which attaches it to the scroll area and
    // requests it on ActivateSelection.
    val searchFocusRequester = remember { FocusRequester() }
    // Remembered on searchQuery, so a new value creates a new state holding it; the LaunchedEffect
    // then writes the same value again after composition.
    val localSearchTextState = remember(searchQuery) { mutableStateOf(searchQuery) }
    LaunchedEffect(searchQuery) {
        localSearchTextState.value = searchQuery
    }

    val allListsId = allModeAllLists?.id
    val hiddenTracksId = allModeHiddenTracks?.id
    val capturedItems = capturedSection?.items
    val filterItems = filtersSection?.items
    val listScopeFilters = listsScopeFilters.value
    // The ids that the arrow keys walk through, as visibleItems chooses them for the mode and the
    // search flag.
    val visibleIds =
        remember(
            mode,
            isSearching,
            allListsId,
            hiddenTracksId,
            allModeSources,
            capturedItems,
            filterItems,
            ready.listItems,
            mergedListItems,
            listScopeFilters,
            fileScopeFilters,
        ) {
            // filteredFileItems is read inside but is not a key. Its own inputs, the merged items
            // and fileScopeFilters, are both in this key list, so any change that rebuilds it also
            // rebuilds this list.
            visibleItems(
                allModeAllLists?.id,
                allModeHiddenTracks?.id,
                allModeSources.map { it.id },
                capturedSection?.items.orEmpty().map { it.id },
                filtersSection?.items.orEmpty().map { it.id },
                ready.listItems.map { it.id },
                filteredFileItems.map { it.id },
                mode,
                isSearching,
            )
        }

    // In non-search All mode, scroll the selected row into view unless it is already visible.
    LaunchedEffect(searchQuery, mode, isSearching) {
        if (!isSearching && mode == SidebarMode.All) {
            // A pinned selection scrolls to the single pinned item. Otherwise the row index maps
            // the selected id to its row key, and an id it doesn't know ends the effect.
            val rowKey =
                (if (pinnedIds.contains(searchQuery)) "pinned" else rowIndex.findRowId(searchQuery))
                    ?: return@LaunchedEffect
            // A row that is already on screen is not scrolled to, so selecting a visible row
            // leaves the list where it is.
            if (listState.layoutInfo.visibleItemsInfo.any { it.key == rowKey }) {
                return@LaunchedEffect
            }
            // The flags repeat populateSidebarList's conditions for adding the pinned and captured
            // items, so the position matches the lazy list. Example: with pinned rows and no
            // captured rows, buildRowIds gets true and false.
            val index =
                rowIndex
                    .buildRowIds(pinnedItems.isNotEmpty(), capturedSection?.items.orEmpty().isNotEmpty())
                    .indexOf(rowKey)
            // indexOf gives -1 for a key that is not in the list, and then no scroll happens.
            if (index >= 0) {
                listState.animateScrollToItem(index)
            }
        }
    }

    // A new expansion state for each new query, workspace, mode or search flag, dropping the
    // expansions made under the previous values.
    val expansionState = remember(searchQuery, workspace, mode, isSearching) { SidebarExpansionState() }
    CompositionLocalProvider(
        LocalPinnedIds provides pinnedIds,
        LocalSidebarState provides expansionState,
    ) {
        SidebarContent(
            searchFocusRequester,
            isSearching,
            localSearchTextState,
            visibleIds,
            onItemSelected,
            mode,
            searchHint,
            onExpandedChange,
            listState,
            ready,
            searchQuery,
            workspace,
            rowIndex,
            allModeAllLists,
            allModeHiddenTracks,
            enabled,
            extraContent,
            focusRequester,
            counter,
            pinnedItems,
            capturedSection,
            filtersSection,
            pinnedIds,
            filteredFileItems,
            editorListBounds,
            allModeSelectedId,
            listsScopeFilters,
            filesScopeFilters,
        )
    }
    // Trailing content follows the scroll area in the column.
    trailingContent?.invoke()
}

/**
 * Draws one source root row that can animate in. With animateNewRoots on, a root not yet in
 * seenSourceIds starts hidden; the first LaunchedEffect records it and sets expanded, and
 * AnimatedVisibility then plays a 200 ms expand and fade. A root that was already seen, or any
 * root with animation off, starts visible and shows no entrance.
 */
@Composable
private fun SidebarSourceRootRow(
    value: SidebarSourceGroup,
    sourceIndex: SidebarRowIndex,
    index: Boolean,
    onItemClick: (SidebarAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val sidebarState = LocalSidebarStyle.current
    val sourceId = value.source.id
    val animateNewRoots = sourceIndex.animateNewRoots
    // A root that was already seen, or shown without entry animation, starts expanded.
    var expanded by remember { mutableStateOf(sourceIndex.seenSourceIds.contains(sourceId) || !sourceIndex.animateNewRoots) }
    LaunchedEffect(sourceId, animateNewRoots) {
        sourceIndex.seenSourceIds.add(value.source.id)
        expanded = true
    }
    // Visibility and populating come from the Ready state and are false without one.
    val isVisible = sidebarState?.isItemVisible(sourceId) ?: false
    val isPopulating = sidebarState?.isPopulating ?: false
    // Goes on only for a source whose children are empty and which is neither visible nor
    // populating; after 200 ms it removes the id from pendingSourceIds. A change in any key
    // cancels the wait and starts it over.
    LaunchedEffect(sourceId, value.source.expandable, value.children.isEmpty(), isVisible, isPopulating) {
        if (!value.children.isUnfiltered(isVisible, isPopulating)) {
            return@LaunchedEffect
        }
        delay(200L)
        sourceIndex.pendingSourceIds.remove(value.source.id)
    }
    // The entrance is a vertical expansion plus a fade, both 200 ms with the emphasized easing; no
    // exit is given, so AnimatedVisibility's default exit applies.
    AnimatedVisibility(
            visible = expanded,
            modifier = modifier,
            enter = expandVertically(
                            animationSpec = tween(200, 0, MotionTokens.MotionAliases.emphasizedEasing))
                    .plus(fadeIn(animationSpec = tween(200, 0, MotionTokens.MotionAliases.emphasizedEasing))),
            content = {
                SidebarItemRow(value.source, index, onItemClick)
            })
}

/**
 * Placement, fade-in and fade-out all run 200 ms with the emphasized easing. animateItem needs the
 * item scope, so callers pass their LazyItemScope.
 */
private fun animatedItemModifier(scope: LazyItemScope): Modifier {
    val easing = MotionTokens.MotionAliases.emphasizedEasing
    return with(scope) {
        Modifier.animateItem(
                fadeInSpec = tween(durationMillis = 200, easing = easing),
                placementSpec = tween(durationMillis = 200, easing = easing),
                fadeOutSpec = tween(durationMillis = 200, easing = easing))
    }
}

/**
 * Example: id s1 gives source:s1, the lazy key of that source's root row.
 */
internal fun sourceKey(id: String): String {
    return "source:$id"
}

/**
 * Example: source s1 and child c7 give source:s1/child:c7, the key of that child's row.
 */
internal fun childKey(sourceId: String, childId: String): String {
    return "source:$sourceId/child:$childId"
}

/**
 * Folds the flat item list into groups, each source item followed by the items after it up to the
 * next source. Example: [S1, a, b, S2, c] gives S1 with [a, b] and S2 with [c]. Items before the
 * first source have no group to join and are dropped, and each group's children are copied into a
 * new list.
 */
private fun groupSourceEntries(items: List<SidebarItem>): List<SidebarSourceGroup> {
    val list = ArrayList<Pair<SidebarItem.MetricSourceItem, MutableList<SidebarItem>>>()
    for (sidebarItem in items) {
        if (sidebarItem is SidebarItem.MetricSourceItem) {
            list.add(sidebarItem to ArrayList())
        } else {
            list.lastOrNull()?.second?.add(sidebarItem)
        }
    }
    val arrayList = ArrayList<SidebarSourceGroup>(list.size)
    for (pair in list) {
        val first = pair.component1()
        arrayList.add(SidebarSourceGroup(first, pair.component2().toList()))
    }
    return arrayList
}

/**
 * Turns pinned keys into entries in key order. A key that matches a list item becomes a ListEntry;
 * otherwise a matching item in any model section becomes a TreeEntry; otherwise nothing is added.
 * Example: keys [x, y, z], where x is a list, y a tree item and z unknown, give [ListEntry x,
 * TreeEntry y]. A key repeated in keys gives a repeated entry.
 */
internal fun resolveSidebarItems(
    keys: List<String>,
    listItems: List<ShellSidebarListItem>,
    model: SidebarUiModel,
): List<SidebarEntry> {
    if (keys.isEmpty()) {
        return emptyList()
    }
    // Both maps are limited to the wanted keys. If the sections hold two items with one id,
    // associateBy keeps the later one.
    val set = keys.toSet()
    val associateBy = listItems.filter { set.contains(it.id) }.associateBy { it.id }
    val associateBy2 =
            model.sections.asSequence()
                    .flatMap { it.items.asSequence() }
                    .filter { set.contains(it.id) }
                    .associateBy { it.id }
    val arrayList = ArrayList<SidebarEntry>()
    for (str in keys) {
        val listItem = associateBy[str]
        val listEntry =
                if (listItem != null)
                        SidebarEntry.ListEntry(listItem)
                else
                        associateBy2[str]?.let { SidebarEntry.TreeEntry(it) }
        if (listEntry != null) {
            arrayList.add(listEntry)
        }
    }
    return arrayList
}

private fun isLeafItem(value: SidebarItem?): Boolean {
    return value is SidebarItem.DropItem ||
            value is SidebarItem.ExpandableItem ||
            value is SidebarItem.IdleItem
}

/**
 * Draws the pinned entries in order, list entries as list rows and tree entries as tree rows, each
 * selected when isPinned returns true for its id.
 */
@Composable
private fun PinnedSidebarSection(
    items: List<SidebarEntry>,
    isPinned: (String) -> Boolean,
    onItemClick: (SidebarAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    CompositionLocalProvider(LocalScrollOwnerEnabled provides true) {
        Column(modifier = modifier.fillMaxWidth()) {
            items.forEach { entry ->
                when (entry) {
                    is SidebarEntry.ListEntry -> SidebarListRow(entry.item, isPinned(entry.itemId), onItemClick)
                    is SidebarEntry.TreeEntry -> SidebarItemRow(entry.item, isPinned(entry.itemId), onItemClick)
                }
            }
        }
    }
}

/**
 * The three empty-state buttons share one layout, a small tonal neutral button with a plus icon,
 * and differ only in text and callback.
 */
@Composable
private fun EmptySourcesAction(onAddSourcePressed: () -> Unit) {
  Box(
    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    TangleButton(
      text = "Add source",
      onClick = onAddSourcePressed,
      size = TangleButtonSize.Small,
      appearance = TangleButtonAppearance.Tonal,
      tone = TangleButtonTone.Neutral,
      leadingIcon = AppIcons.plus,
      trailingIcon = null,
    )
  }
}

@Composable
private fun EmptyListsAction(onAddListPressed: () -> Unit) {
  Box(
    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    TangleButton(
      text = "Create list",
      onClick = onAddListPressed,
      size = TangleButtonSize.Small,
      appearance = TangleButtonAppearance.Tonal,
      tone = TangleButtonTone.Neutral,
      leadingIcon = AppIcons.plus,
      trailingIcon = null,
    )
  }
}

@Composable
private fun EmptyFoldersAction(onAddFolderPressed: () -> Unit) {
  Box(
    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    TangleButton(
      text = "Add folder",
      onClick = onAddFolderPressed,
      size = TangleButtonSize.Small,
      appearance = TangleButtonAppearance.Tonal,
      tone = TangleButtonTone.Neutral,
      leadingIcon = AppIcons.plus,
      trailingIcon = null,
    )
  }
}

/**
 * weight(1f) lets the loading column take the height left in the sidebar column, which is why it
 * needs ColumnScope.
 */
@Composable
internal fun ColumnScope.SidebarLoadingState() {
  Column(
    modifier = Modifier.fillMaxWidth().weight(1f).padding(TangleDesignSystem.spacing.inset),
    verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.gap),
    horizontalAlignment = Alignment.Start,
  ) {
    // The rows inside come from a shared loading lambda in ShellSidebarComposables.
    ShellSidebarComposables.loadingLambda(this)
  }
}

/** Whether this list item matches any of the given list-scope filters. */
private fun ShellSidebarListItem.matchesFilters(
  filters: Set<ListScopeFilter>,
  metricsFor: () -> Map<String, ShellSidebarMetric>,
): Boolean =
  filters.isEmpty() /* include everything */ ||
    filters.any { filter ->
      when (filter) {
        // One matching filter is enough, since the filters are OR'd: {Combined, Pending} keeps a
        // list that is linked or one that is pending.
        ListScopeFilter.Combined -> isLinked
        ListScopeFilter.Pending -> pending
        // Only an exact total of 0 counts as empty; a list with no metric entry gives null and
        // does not match.
        ListScopeFilter.Empty -> metricsFor()[metricItemId]?.totalCount == 0L
      }
    }

// Leaves search mode when it is active but nothing has been typed.
private fun reportBlankSearch(searchActive: Boolean, query: String, onSearchActiveChange: ((Boolean) -> Unit)) {
    if (searchActive) {
        if (query.isEmpty()) {
            onSearchActiveChange(false)
        }
    }
}

/**
 * Adds the lazy list's items. A non-blank query while search is active replaces every mode with
 * one search item; an active search with a blank query falls through to the mode's normal content.
 */
private fun populateSidebarItems(
    searchActive: Boolean,
    searchQuery: String,
    mode: SidebarMode,
    selectedKey: String,
    workspace: ShellWorkspace,
    onSelect: (SidebarAction) -> Unit,
    ready: SidebarState.Ready,
    rowIndex: SidebarRowIndex,
    workspaceRows: @Composable () -> Unit,
    pinnedItems: List<SidebarEntry>,
    capturedSection: SidebarUiModel.SidebarSection?,
    filterSection: SidebarUiModel.SidebarSection?,
    listFilterState: MutableState<Set<ListScopeFilter>>,
    files: List<SidebarUiModel.SidebarItem>,
    fileFilterState: MutableState<Set<FileScopeFilter>>,
    lazyListScope: LazyListScope,
) {
    if (searchActive && !searchQuery.isBlank()) {
        lazyListScope.item(key = "search") {
            SearchModeContent(
                ready,
                mode,
                searchQuery,
                selectedKey,
                workspace,
                onSelect,
            )
        }
    } else {
        when (mode) {
            // All mode spreads its rows across many lazy items; each other mode adds a single
            // item.
            SidebarMode.All -> populateSidebarList(
                lazyListScope,
                rowIndex,
                workspaceRows,
                pinnedItems,
                capturedSection?.items ?: emptyList(),
                filterSection?.items ?: emptyList(),
                selectedKey,
                workspace,
                onSelect,
            )
            SidebarMode.Lists -> lazyListScope.item(key = "lists") {
                ListsModeContent(ready.listItems, listFilterState.value, searchQuery, selectedKey, workspace, onSelect)
            }
            // The key differs from All mode's filters item, so the state of that item does not
            // carry over to this one.
            SidebarMode.Filters -> lazyListScope.item(key = "filters-mode") {
                FilterModeContent(filterSection?.items ?: emptyList(), selectedKey, workspace, onSelect)
            }
            SidebarMode.Files -> lazyListScope.item(key = "files") {
                // The flag tells FilesModeContent whether any file scope filter is set.
                FilesModeContent(files, fileFilterState.value.isNotEmpty(), selectedKey, workspace, onSelect)
            }
        }
    }
}

/**
 * Builds the scrollable sidebar body: a focusable lazy area that handles keys, reports its bounds
 * and ends a blank search on tap, and whose items populateSidebarItems adds.
 */
@Composable
private fun ColumnScope.SidebarContent(
    focusRequester: FocusRequester,
    searchActive: Boolean,
    searchTextState: MutableState<String>,
    keyItems: List<String>,
    onSelect: (SidebarAction) -> Unit,
    mode: SidebarMode,
    searchQuery: String,
    onSearchActiveChange: ((Boolean) -> Unit),
    lazyListState: LazyListState,
    ready: SidebarState.Ready,
    selectedKey: String,
    workspace: ShellWorkspace,
    rowIndex: SidebarRowIndex,
    allModeAllLists: SidebarUiModel.SidebarItem?,
    allModeHiddenTracks: SidebarUiModel.SidebarItem?,
    enabled: Boolean,
    extraContent: @Composable () -> Unit,
    settingsFocusRequester: FocusRequester?,
    counter: SidebarCounter?,
    pinnedItems: List<SidebarEntry>,
    capturedSection: SidebarUiModel.SidebarSection?,
    filterSection: SidebarUiModel.SidebarSection?,
    pinnedIds: Set<String>,
    files: List<SidebarUiModel.SidebarItem>,
    boundsState: MutableState<Rect?>,
    cursorState: MutableState<String?>,
    listFilterState: MutableState<Set<ListScopeFilter>>,
    fileFilterState: MutableState<Set<FileScopeFilter>>,
) {
    // focusRequester comes before focusable in the chain, so a focus request lands on this node
    // and key events then reach onPreviewKey.
    val modifier: Modifier = Modifier.fillMaxWidth().weight(1f)
        .focusRequester(focusRequester = focusRequester).focusable(
        enabled = true,
        interactionSource = null,
    )
    // The keyboard cursor starts on the selected row and follows the arrow keys from there.
    val cursorKey = remember(selectedKey) { mutableStateOf(cursorState.value ?: selectedKey) }
    // Rebuilt when the key items, the select callback or the mode changes, so keys act on the
    // current list and mode.
    val keyHandler: ((KeyIntent) -> Boolean) = remember(
        keyItems,
        onSelect,
        mode,
    ) {
        { intent: KeyIntent ->
            intent.handleKeyEvent(
                keyItems,
                onSelect,
                focusRequester,
                mode,
                cursorKey,
            )
        }
    }
    // Key handling is off while the search field is active, or a row's name is edited (a text field has the focus).
    val modifier3: Modifier = modifier.onPreviewKey(
        KeyScope.Sidebar,
        !searchActive && !LocalTextInputFocusState.current.hasCount(),
        keyHandler,
    )
    // The lambda is made once and keeps the first boundsState; ShellSidebarContent passes one
    // remembered state, so both stay the same object.
    val onPositioned: ((LayoutCoordinates) -> Unit) = remember {
        { coordinates: LayoutCoordinates -> boundsState.updateBounds(coordinates) }
    }
    val modifier4: Modifier = modifier3.onGloballyPositioned(
        onGloballyPositioned = onPositioned,
    )
    // Remembered on exactly the inputs reportBlankSearch reads. It is also the key of
    // dismissOnOutsideTap's pointer loop, so that loop restarts only when one of them changes.
    val onOutsideTap: (() -> Unit) = remember(
        searchActive,
        searchQuery,
        onSearchActiveChange,
    ) {
        { reportBlankSearch(searchActive, searchQuery, onSearchActiveChange) }
    }
    // The outside-tap detector sits on the scroll area itself. With search active and nothing
    // typed, a tap there ends search.
    val modifier5: Modifier = modifier4.dismissOnOutsideTap(onOutsideTap)
    val paddingValues: PaddingValues = PaddingValues(all = TangleDesignSystem.spacing.space8)
    // The workspace rows lead the All mode's list.
    val workspaceRows: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The library row's count is the track count of a MetricSourceItem and null for any
            // other item kind. Dragging onto these rows is blocked when enabled is false, and a
            // missing counter is replaced by a default one.
            WorkspaceRowsContent(
                allModeAllLists?.let { SidebarUiModel.SourceRow(it.id, it.label, (it as? SidebarUiModel.SidebarItem.MetricSourceItem)?.trackCount) },
                workspace,
                selectedKey,
                onSelect,
                if (enabled) SidebarUiModel.DragInteraction.Normal else SidebarUiModel.DragInteraction.Blocked,
                allModeHiddenTracks?.let { SidebarUiModel.SourceRow(it.id, it.label) },
                counter ?: SidebarCounter(),
                settingsFocusRequester,
                extraContent,
                showDesignSystem = true,
            )
        }
    }
    // populateSidebarItems runs inside the lazy list's content lambda, so the items are rebuilt
    // whenever that lambda runs again with new inputs.
    SidebarLazyScrollArea(
        lazyListState,
        paddingValues,
        modifier5,
    ) {
        populateSidebarItems(
            searchActive,
            searchQuery,
            mode,
            selectedKey,
            workspace,
            onSelect,
            ready,
            rowIndex,
            workspaceRows,
            pinnedItems,
            capturedSection,
            filterSection,
            listFilterState,
            files,
            fileFilterState,
            this,
        )
    }
}

private fun dispatchListFilter(onToggle: (ListScopeFilter) -> Unit, filter: ListScopeFilter) =
  onToggle(filter)

@Composable
private fun ListSecondaryScopeBar(
  scopeFilters: Set<ListScopeFilter>,
  onToggleScopeFilter: (ListScopeFilter) -> Unit,
) {
  // One chip per ListScopeFilter, in declaration order; both selected and highlighted come from
  // membership in scopeFilters. The test tag ends in the lower-cased enum name, so Combined gives
  // ui-shell:sidebar:toolbar:scope:combined.
  ListScopeFilter.entries.forEach { filter ->
    val label: String = filter.label()
    val selected: Boolean = scopeFilters.contains(filter)
    // The click lambda is remembered per callback and filter, so a chip keeps the same lambda
    // across recompositions.
    val curried: () -> Unit = remember(onToggleScopeFilter, filter) {
      { dispatchListFilter(onToggleScopeFilter, filter) }
    }
    val selectedChip: Boolean = scopeFilters.contains(filter)
    val formatted: String = filter.name.lowercase(Locale.ROOT)
    TangleChip(
      label = label,
      selected = selected,
      onClick = curried,
      size = TangleChipSize.ExtraSmall,
      highlighted = selectedChip,
      testTag = "ui-shell:sidebar:toolbar:scope:" + formatted,
    )
  }
}

private fun dispatchFileFilter(onToggle: (FileScopeFilter) -> Unit, filter: FileScopeFilter) =
  onToggle(filter)

@Composable
private fun FileSecondaryScopeBar(
  scopeFilters: Set<FileScopeFilter>,
  onToggleScopeFilter: (FileScopeFilter) -> Unit,
) {
  // The same chip layout for the file scope filters; HardDrive gives the tag suffix harddrive.
  FileScopeFilter.entries.forEach { filter ->
    val label: String = filter.label()
    val selected: Boolean = scopeFilters.contains(filter)
    val curried: () -> Unit = remember(onToggleScopeFilter, filter) {
      { dispatchFileFilter(onToggleScopeFilter, filter) }
    }
    val selectedChip: Boolean = scopeFilters.contains(filter)
    val formatted: String = filter.name.lowercase(Locale.ROOT)
    TangleChip(
      label = label,
      selected = selected,
      onClick = curried,
      size = TangleChipSize.ExtraSmall,
      highlighted = selectedChip,
      testTag = "ui-shell:sidebar:toolbar:scope:" + formatted,
    )
  }
}

// Drops cached children of sources that no longer exist, caches every non-empty
// child list, and marks all sources as loaded when children are not seeded.
private fun syncSelectionState(
  sourceGroups: List<SidebarSourceGroup>,
  loadedChildrenBySource: SnapshotStateMap<String, List<SidebarUiModel.SidebarItem>>,
  loadedChildSourceIds: SnapshotStateSet<String>,
  seedLoadedChildrenFromModel: Boolean,
) {
  // Example: with children cached for s1 and s2 and groups now s2 and s3, the entry for s1 is
  // removed, and s2 and s3 then have their children stored if they have any.
  val sourceIds: Set<String> = sourceGroups.map { it.source.id }.toSet()
  val stale: List<String> = loadedChildrenBySource.keys.filterNot { sourceIds.contains(it) }
  stale.forEach { key -> loadedChildrenBySource.remove(key) }
  // An empty child list never overwrites a cached one, so children fetched earlier survive a model
  // update that arrives without them; an open source whose last list is gone drops them.
  sourceGroups.forEach { group ->
    if (group.children.isNotEmpty())
      loadedChildrenBySource.put(group.source.id, group.children)
    else if (group.source.expanded) loadedChildrenBySource.remove(group.source.id)
  }
  if (!seedLoadedChildrenFromModel) {
    // seedLoadedChildrenFromModel gets the animate flag in rememberAllModeSources, so with
    // animation off every current source id is added. Nothing in this function removes ids from
    // the set.
    sourceGroups.forEach { group -> loadedChildSourceIds.add(group.source.id) }
  }
}

/**
 * Wraps an item's content in the shared placement and fade animation, aligned top-start.
 */
@Composable
private fun LazyItemBox(scope: LazyItemScope, content: @Composable () -> Unit) = Box(
  animatedItemModifier(scope),
  Alignment.TopStart,
) {
  content()
}

/**
 * The one action the empty-sources button sends.
 */
private fun dispatchDefaultAction(action: (SidebarAction) -> Unit) = action(SidebarAction.OpenAddSourceSettings)

@Composable
private fun ActionBox(
  action: (SidebarAction) -> Unit,
  scope: LazyItemScope,
) = Box(animatedItemModifier(scope).padding(top = TangleDesignSystem.spacing.small)) {
  // Remembered per callback, so the button keeps one click lambda.
  val curried: () -> Unit = remember(action) { { dispatchDefaultAction(action) } }
  EmptySourcesAction(curried)
}

/**
 * Draws one tree row. The depth is clamped with clampDepth, and hasChildren follows whether a
 * toggle exists, so a source or folder that isn't expandable shows no expander. A click on any row
 * selects that item in the library.
 */
@Composable
private fun SidebarItemRow(
  item: SidebarUiModel.SidebarItem,
  isSelected: Boolean,
  onAction: (SidebarAction) -> Unit,
) {
  // A source or a folder opens and closes in place; any row selects its scope in the library.
  val onToggle: (() -> Unit)? = when (item) {
    is SidebarUiModel.SidebarItem.MetricSourceItem ->
      if (item.expandable) ({ onAction(SidebarAction.ToggleSourceExpanded(item.sourceKey)) }) else null
    is SidebarUiModel.SidebarItem.ExpandableItem ->
      if (item.expandable) ({ onAction(SidebarAction.ToggleFolderExpanded(item.id)) }) else null
    else -> null
  }
  val row = @Composable {
  SidebarNavItem(
    item = SidebarNavItemModel(
      presentation = SidebarRowPresentation(
        label = item.label,
        icon = iconFor(item),
        selected = isSelected,
        metricItemId = item.id,
        countLabel = item.countLabelOrNull(),
        testTag = TestTags.sidebarItem(item.id),
      ),
      depth = clampDepth(item.depth),
      hasChildren = onToggle != null,
      expanded = item.isExpanded(),
      dragInteraction = item.dragInteraction,
      dragHoverItemId = item.id,
    ),
    callbacks = SidebarNavItemCallbacks(onToggle = onToggle, onClick = { onAction(SidebarAction.SelectLibraryItem(item.id)) }),
  )
  }
  // Rows whose id starts with source-child: get the right-click options popup, without a rename
  // entry because no onRename is passed; other rows are drawn bare.
  if (item.id.startsWith("source-child:")) ListOptionsHost(item.id, item.label, content = row) else row()
}

/** The count a tree row shows: a source's track count, a list's or a folder's count label. */
private fun SidebarUiModel.SidebarItem.countLabelOrNull(): String? = when (this) {
  is SidebarUiModel.SidebarItem.MetricSourceItem -> trackCount
  is SidebarUiModel.SidebarItem.DropItem -> countLabel
  is SidebarUiModel.SidebarItem.ExpandableItem -> countLabel
  else -> null
}

/**
 * Only sources and folders carry an expanded flag; every other item reports itself collapsed.
 */
private fun SidebarUiModel.SidebarItem.isExpanded(): Boolean = when (this) {
  is SidebarUiModel.SidebarItem.MetricSourceItem -> expanded
  is SidebarUiModel.SidebarItem.ExpandableItem -> isExpanded
  else -> false
}

/** A row of the Lists mode: one of the library's lists, with the sources it comes from. */
@Composable
private fun SidebarListRow(
  item: ShellSidebarListItem,
  isSelected: Boolean,
  onAction: (SidebarAction) -> Unit,
) {
  // Whether the rename field is open lives in this row: the popup's rename action turns it on, and
  // a commit or a cancel turns it off.
  var editing by remember { mutableStateOf(false) }
  ListOptionsHost(item.id, item.label, onRename = { editing = true }) {
  // The source stack counts sources beyond three as overflow: 5 sources give 2, and 2 give 0
  // through coerceAtLeast. A commit closes the field before sending RenameList with the new name.
  SidebarListItem(
    model = SidebarListItemModel(
      presentation = SidebarRowPresentation(
        label = item.label,
        icon = SidebarIcon.Vector(ListIcons.listIcon(item.iconKey ?: ListIconKey.PLAYLIST)),
        selected = isSelected,
        metricItemId = item.metricItemId,
        testTag = TestTags.sidebarItem(item.id),
      ),
      sourceStack = item.sources,
      overflowSourceCount = (item.sources.size - 3).coerceAtLeast(0),
      status = if (item.isSyncing) SidebarListItemStatus.Syncing else SidebarListItemStatus.Idle,
      animateSyncingIcon = item.isSyncing,
      editing = editing,
      editFieldTestTag = "ui-shell:sidebar:rename:${item.id}",
      dragInteraction = dropInteractionOf(item, DragState.isActive),
      dragHoverItemId = item.id,
    ),
    callbacks = SidebarListItemCallbacks(
      onClick = { onAction(SidebarAction.SelectLibraryItem(item.id)) },
      onEditCommit = { name -> editing = false; onAction(SidebarAction.RenameList(item.id, name)) },
      onEditCancel = { editing = false },
    ),
  )
  }
}

/**
 * A list row whose right click opens its options (ListOptionsPopover): pin or unpin it, rename it (where [onRename] is
 * given), delete it, or create a new list of its kind on the sources chosen in the create-list dialog.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun ListOptionsHost(itemId: String, label: String, onRename: (() -> Unit)? = null, content: @Composable () -> Unit) {
  // Whether the popup is open: a press with the secondary button sets it, and a dismissal or any
  // action clears it.
  var open by remember { mutableStateOf(false) }
  val pins = LocalPinnedItems.current
  val deletion = deleteStateLocal.current
  // Example: an id starting with source-child:tag: is a Tag; any other id, including other
  // source-child: ids, is treated as a Playlist.
  val type = if (itemId.startsWith("source-child:tag:")) SidebarListItemType.Tag else SidebarListItemType.Playlist
  var creating by remember { mutableStateOf<CreateListRequest?>(null) }
  creating?.let { request -> CreateListDialogHost(request, koinInject<CreateListDialogController>(), onDismiss = { creating = null }) }
  // A list combined with others can be detached, alone or as the whole group; the others can be combined.
  val combineDetach = LocalActions.current
  // A list that can be shared offers its sharing (the shared-playlist sheet that App shows).
  val sharing = koinInject<SharedPlaylistDialogViewModel>()
  val tag = findTag(itemId, LocalTags.current)
  // A linked-list: id is a whole combined group, an id whose tag has a link group is one member of
  // a group, and anything else stands alone. This scope goes to the popover and to onDetachLists.
  val scope = when {
    itemId.startsWith("linked-list:") -> SidebarListCombinationScope.CombinedGroup
    tag?.linkGroupId != null -> SidebarListCombinationScope.CombinedItem
    else -> SidebarListCombinationScope.Standalone
  }
  // Only a press with the secondary button held opens the menu; other presses leave the flag as it
  // is.
  Box(Modifier.onPointerEvent(PointerEventType.Press) { if (it.buttons.isSecondaryPressed) open = true }) {
    content()
    if (open) {
      // The sources are collected only while the popup is open, and the create action uses
      // whatever list has arrived by then.
      val sources by koinInject<SourceRepository>().observeAll().collectAsState(emptyList())
      Popup(alignment = Alignment.BottomEnd, onDismissRequest = { open = false }, properties = PopupProperties(focusable = true)) {
        // Each action closes the popup after it runs. A new list takes this row's kind: Tag rows
        // make a Tag list, others a Playlist. Combining is offered only for source-child: ids, and
        // renaming only when onRename is given.
        ListOptionsPopover(
          listContent = SidebarListContent.AppList(type, scope),
          onCreate = {
            val kind = if (type == SidebarListItemType.Tag) ListPresentationKind.Tag else ListPresentationKind.Playlist
            creating = CreateListRequest(kind, sources.map { it.source }); open = false
          },
          onCombine = { combineDetach.onCombineLists(itemId); open = false }, onUnlink = { combineDetach.onDetachLists(itemId, type, scope); open = false },
          onDelete = { deletion.requestListDelete(itemId, label, type.name.lowercase()); open = false },
          showCombine = itemId.startsWith("source-child:"),
          showRename = onRename != null,
          onRename = { onRename?.invoke(); open = false },
          shareLabel = sharing.buildShareMenuItem(tag)?.label,
          onShare = { tag?.let(sharing::openDialog); open = false },
          pinLabel = sidebarPinMenuLabel(itemId),
          onPin = { pins?.toggle(itemId); open = false },
        )
      }
    }
  }
}
/**
 * The same key childKey builds, used by the lazy list for a source's child rows.
 */
private fun itemKey(
  item: SidebarSourceGroup,
  child: SidebarUiModel.SidebarItem,
): Any = childKey(item.source.id, child.id)

@Composable
private fun SidebarItemList(
  items: List<SidebarUiModel.SidebarItem>,
  onAction: (SidebarAction) -> Unit,
  workspace: ShellWorkspace,
  selectedKey: String,
  modifier: Modifier,
) {
  // The rows are composed in a plain Column, not as lazy items, so a long list is composed whole.
  Column(modifier = modifier.fillMaxWidth()) {
    items.forEach { item ->
      SidebarItemRow(item = item, isSelected = isLibrarySelection(workspace, selectedKey, item.id), onAction = onAction)
    }
  }
}

/** A line of text in place of rows that are not there. */
@Composable
internal fun EmptyStateText(message: String) {
  TangleText(
    text = message,
    style = TangleDesignSystem.typography.caption,
    color = DesignColors.ContrastTheme.ContrastPrimary.tone8,
    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
  )
}

/** Sync row action — opens the sync & resolve workspace. */
private fun emitSyncRoute(onAction: (SidebarAction) -> Unit) {
    onAction(SidebarAction.OpenWorkspace(workspace = ShellWorkspace.SyncAndResolve))
}

/** Settings row action — opens the settings dialog. */
private fun emitHomeRoute(onAction: (SidebarAction) -> Unit) {
    onAction(SidebarAction.OpenSettingsDialog)
}

/** Design-system row action — opens the gallery workspace. */
private fun emitDesignSystemRoute(onAction: (SidebarAction) -> Unit) {
    onAction(SidebarAction.OpenWorkspace(workspace = ShellWorkspace.DesignSystemGallery))
}

/** Hidden tracks row action — selects the hidden tracks. */
private fun emitHiddenTracksRoute(onAction: (SidebarAction) -> Unit) {
    onAction(SidebarAction.SelectLibraryItem(itemId = "hidden:tracks"))
}

/** Route inbox action — selects the "All" row. */
private fun emitInboxRoute(onAction: (SidebarAction) -> Unit) {
    onAction(SidebarAction.SelectLibraryItem(itemId = "inbox:all"))
}

/** Reports library item selections before forwarding every action. */
private fun forwardSidebarAction(
    onItemSelected: (String, Boolean) -> Unit,
    additive: Boolean,
    onAction: (SidebarAction) -> Unit,
    action: SidebarAction,
) {
    if (action is SidebarAction.SelectLibraryItem) {
        onItemSelected(action.itemId, additive)
    }
    onAction(action)
}

/** Rows of the workspace section: library, inbox, hidden tracks, sync, settings, help and design system. */
@Composable
private fun ColumnScope.WorkspaceRowsContent(
    librarySource: SidebarUiModel.SourceRow?,
    selectedWorkspace: ShellWorkspace,
    selectedKey: String?,
    onAction: (SidebarAction) -> Unit,
    dragInteraction: SidebarUiModel.DragInteraction,
    hiddenTracks: SidebarUiModel.SourceRow?,
    counter: SidebarCounter,
    settingsFocusRequester: FocusRequester?,
    extraContent: (@Composable () -> Unit)?,
    showDesignSystem: Boolean,
) {
    // The library row appears only when the model has a source:all item, and it is selected in the
    // library workspace when the selected key is that item's id.
    if (librarySource != null) {
        SidebarNavItem(
            item = SidebarNavItemModel(
                presentation = SidebarRowPresentation(
                    label = librarySource.label,
                    icon = ofVectors(AppIcons.equalizerDefault(), AppIcons.equalizerFillDefault()),
                    selected = selectedWorkspace == ShellWorkspace.Library && selectedKey == librarySource.id,
                    metricItemId = librarySource.id,
                    countLabel = librarySource.countLabel,
                    testTag = TestTags.sidebarItem("workspace:library"),
                ),
                dragInteraction = dragInteraction,
            ),
            callbacks = SidebarNavItemCallbacks(onClick = remember(onAction, librarySource.id) { { onAction(SidebarAction.SelectLibraryItem(librarySource.id)) } }),
        )
    }
    // A null selected key is passed on as an empty string, which never equals inbox:all.
    InboxSidebarRow(selectedKey.orEmpty(), selectedWorkspace, dragInteraction, onAction)
    // The hidden-tracks row also needs its model item; its selection check and metric id use the
    // fixed hidden:tracks key.
    if (hiddenTracks != null) {
        SidebarNavItem(
            item = SidebarNavItemModel(
                presentation = SidebarRowPresentation(
                    label = hiddenTracks.label,
                    icon = semanticIcon(TangleSemanticIcon.EyeSlash),
                    selected = selectedWorkspace == ShellWorkspace.Library && selectedKey == "hidden:tracks",
                    metricItemId = "hidden:tracks",
                    countLabel = hiddenTracks.countLabel,
                    testTag = TestTags.sidebarItem("hidden:tracks"),
                ),
                dragInteraction = dragInteraction,
            ),
            callbacks = SidebarNavItemCallbacks(onClick = remember(onAction) { { emitHiddenTracksRoute(onAction) } }),
        )
    }

    val sidebarState = LocalSidebarStyle.current
    // The count shows unless the Ready state turns the status off; with no Ready state at all it
    // shows.
    val showsCount = sidebarState?.showSyncResolveStatus != false
    val syncing = sidebarState?.hasSyncingItems ?: false
    val syncIcon = semanticIcon(TangleSemanticIcon.ArrowsClockwise)
    // The sync row is drawn selected in any of the three sync-related workspaces.
    val syncSelected = selectedWorkspace == ShellWorkspace.SyncAndResolve ||
        selectedWorkspace == ShellWorkspace.ResolveDuplicates ||
        selectedWorkspace == ShellWorkspace.CombineLists
    // Example: a totalCount of 12 with the status shown gives formatMetricCount(12) as the badge;
    // a count of 0 or a hidden status gives no badge.
    val pendingCount = counter.totalCount
    // The count badge is only shown when the status allows it and there is something pending.
    val countLabel = pendingCount
        .takeIf { showsCount && pendingCount > 0 }
        ?.let { formatMetricCount(it.toLong()) }
    SidebarNavItem(
        item = SidebarNavItemModel(
            presentation = SidebarRowPresentation(
                label = "Sync & resolve",
                icon = syncIcon,
                selected = syncSelected,
                countLabel = countLabel,
                testTag = TestTags.sidebarItem("workspace:sync-&-resolve"),
            ),
            animateSyncingIcon = syncing,
            counterIndicator = counter.indicator,
            dragInteraction = dragInteraction,
        ),
        callbacks = SidebarNavItemCallbacks(onClick = remember(onAction) { { emitSyncRoute(onAction) } }),
    )

    // The optional requester lets a caller move focus to the settings row.
    SidebarNavItem(
        item = SidebarNavItemModel(
            presentation = SidebarRowPresentation(
                label = "Settings",
                icon = ofVectors(AppIcons.gear(), AppIcons.gearFill()),
                testTag = TestTags.sidebarItem("workspace:settings"),
            ),
            dragInteraction = dragInteraction,
        ),
        callbacks = SidebarNavItemCallbacks(onClick = remember(onAction) { { emitHomeRoute(onAction) } }),
        modifier = if (settingsFocusRequester != null) {
            Modifier.focusRequester(settingsFocusRequester)
        } else {
            Modifier
        },
    )

    // The help row is the anchor of a hover popover, which supplies the hovered flag and the click
    // handler; while hovered, the row is forced to its Hover look.
    SidebarHoverPopover(
        "help-feedback",
        ShellSidebarComposables.popoverLambda,
        Modifier.fillMaxWidth(),
    ) { hovered, onClick ->
        val icon = ofVectors(AppIcons.question(), AppIcons.questionFill())
        val visualStateOverride = if (hovered) SidebarNavItemVisualState.Hover else null
        val testTag = TestTags.sidebarItem("workspace:help-feedback")
        SidebarNavItem(
            item = SidebarNavItemModel(
                presentation = SidebarRowPresentation(
                    label = "Help & feedback",
                    icon = icon,
                    testTag = testTag,
                    visualStateOverride = visualStateOverride,
                ),
                dragInteraction = dragInteraction,
            ),
            callbacks = SidebarNavItemCallbacks(onClick = onClick),
        )
    }

    // Caller content goes between the help row and the design-system row.
    extraContent?.invoke()

    if (showDesignSystem) {
        SidebarNavItem(
            item = SidebarNavItemModel(
                presentation = SidebarRowPresentation(
                    label = "Design system",
                    icon = ofVectors(AppIcons.diamondsFour(), AppIcons.diamondsFourFill()),
                    selected = selectedWorkspace == ShellWorkspace.DesignSystemGallery,
                    testTag = TestTags.sidebarItem("workspace:design-system"),
                ),
                dragInteraction = dragInteraction,
            ),
            callbacks = SidebarNavItemCallbacks(onClick = remember(onAction) { { emitDesignSystemRoute(onAction) } }),
        )
    }
}

/** Row shown as the anchor of the developer options hover menu. */
@Composable
internal fun DeveloperOptionsNavItem(
    icon: SidebarIcon.Vector,
    testTag: String,
    dragInteraction: SidebarUiModel.DragInteraction,
    hovered: Boolean,
    onClick: () -> Unit,
) {
    // Forces the Hover look while hovered; otherwise the override is null and the row keeps its
    // own state.
    SidebarNavItem(
        item = SidebarNavItemModel(
            presentation = SidebarRowPresentation(
                label = "Developer options",
                icon = icon,
                testTag = testTag,
                visualStateOverride = if (hovered) SidebarNavItemVisualState.Hover else null,
            ),
            dragInteraction = dragInteraction,
        ),
        callbacks = SidebarNavItemCallbacks(onClick = onClick),
    )
}

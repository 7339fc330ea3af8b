package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.playlist.ui.dnd.DragBoundsRegistry
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.playlist.ui.dnd.canAutoScroll
import com.velnoro.p3.ui.keyboard.KeyIntent
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel.SidebarItem
import com.velnoro.app.ui.shell.inbox.localInboxController
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.p3.ui.testtags.TestTags

/** Returns true if the filter set is empty or holds the item's scope filter. */
private fun matchesFilter(item: SidebarItem, filter: Set<FileScopeFilter>): Boolean {
    // An empty filter set means no filtering, so every item matches, including items whose scope
    // filter is null.
    if (filter.isEmpty()) return true
    // A null scope filter never matches a non-empty set.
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
 * The name goes through normalizeKey before matching, so the keys below are in normalized form;
 * unknown names map to null.
 */
private fun scopeFilterFromName(rawName: String): FileScopeFilter? =
    when (normalizeKey(rawName)) {
        "usb" -> FileScopeFilter.Usb
        "harddrive", "externalharddrive" -> FileScopeFilter.HardDrive
        "files", "file", "localfolder" -> FileScopeFilter.Folder
        "disc", "cd", "vinyl" -> FileScopeFilter.Disc
        else -> null
    }

@Composable
private fun InboxSidebarRow(
    query: String,
    workspace: ShellWorkspace,
    dragInteraction: SidebarUiModel.DragInteraction,
    onSelect: (SourceItem2) -> Unit,
) {
    // The inbox row is omitted entirely when no controller is provided or the inbox is disabled.
    val controller = localInboxController.current ?: return
    val enabled by controller.enabled.collectAsState()
    if (!enabled) return

    val newCount by controller.newCount.collectAsState()
    val inboxRowState =
        SidebarRowState(
            label = "Chorus feed",
            icon = SidebarIcon.Vector(AppIcons.musicNotes),
            selected = workspace == ShellWorkspace.Library2 && query == "inbox:all",
            badge = newCount.takeIf { it > 0 }?.toString(),
            contentDescription = if (newCount > 0) "Chorus feed, $newCount new" else "Chorus feed",
            testTag = TestTags.sidebarRow("inbox:all"),
        )

    SidebarNavItem(
        model = SidebarNavModel(row = inboxRowState, dragInteraction = dragInteraction),
        actions = SidebarRowActions(onClick = { onSelect(SourceItem2.SelectLibraryItem("inbox:all")) }),
    )
}

/** True when the library workspace is open and [key] is the selected row. */
private fun isLibrarySelection(
    workspace: ShellWorkspace,
    selectedKey: String,
    key: String,
): Boolean = workspace == ShellWorkspace.Library2 && selectedKey == key

/**
 * In the library workspace, the single-selection look is shown only when multi-select is off or
 * the key is not among the multi-selected keys.
 */
private fun showsSingleSelection(
    multiSelectEnabled: Boolean,
    multiSelectedKeys: Set<String>,
    workspace: ShellWorkspace,
    selectedKey: String,
    key: String,
): Boolean = isLibrarySelection(workspace, selectedKey, key) && (!multiSelectEnabled || key !in multiSelectedKeys)

/**
 * Primary selection holds for the selected key when multi-select is on, or when the key is not
 * multi-selected.
 */
private fun showsPrimarySelection(
    multiSelectedKeys: Set<String>,
    multiSelectEnabled: Boolean,
    workspace: ShellWorkspace,
    selectedKey: String,
    key: String,
): Boolean = isLibrarySelection(workspace, selectedKey, key) && (key !in multiSelectedKeys || multiSelectEnabled)

/**
 * Each call builds a new lambda, so callers that need a stable callback must remember it.
 */
private fun selectionHandler(
    onToggleMultiSelect: (String, Boolean) -> Unit,
    onSelect: (SourceItem2) -> Unit,
    multiSelectEnabled: Boolean,
): (SourceItem2) -> Unit = { action -> handleSidebarAction(onToggleMultiSelect, multiSelectEnabled, onSelect, action) }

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
    // The supplier runs once when the effect starts; the callback it returns runs on dispose, and
    // either may be null.
    val callback = value?.invoke()
    return onDispose { callback?.invoke() }
}

private fun dragTargetKey(): String? =
    if (!DragState.isActive) {
        null
    } else {
        // The key is looked up at the drag's start offset, not at the current pointer position.
        DragState.startOffset
            ?.let { offset -> DragBoundsRegistry.findKeyAt(offset) }
    }

private fun MutableState<LayoutCoordinates?>.updateCoordinates(coords: LayoutCoordinates) {
    value = coords
}

@Composable
private fun ColumnScope.SidebarColumnContent(
    state: SidebarState,
    query: String,
    workspace: ShellWorkspace,
    focusRestored: Boolean,
    onSelect: (SourceItem2) -> Unit,
    mode: SidebarMode,
    multiSelectEnabled: Boolean,
    searchQuery: String,
    onModeChange: (SidebarMode) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onMultiSelectChange: (Boolean) -> Unit,
    onRenameListItem: (String, String, SidebarListItemType, SidebarListCombinationScope) -> Unit,
    onToggleMultiSelect: (String, Boolean) -> Unit,
    focusRequester: FocusRequester,
    onRowBoundsChange: (String, Rect?) -> Unit,
    host: SidebarHost,
) {
    // While loading, only the skeleton is shown, so none of the callbacks are used.
    when (state) {
        SidebarState.Loading -> {
            SidebarSkeleton()
        }
        is SidebarState.Ready -> {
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
                onRenameListItem,
                onToggleMultiSelect,
                focusRequester,
                onRowBoundsChange,
                host,
            )
        }
    }
}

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
    onSelect: (SourceItem2) -> Unit,
    mode: SidebarMode,
    multiSelectEnabled: Boolean,
    searchQuery: String,
    onModeChange: (SidebarMode) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onMultiSelectChange: (Boolean) -> Unit,
    onRenameListItem: (String, String, SidebarListItemType, SidebarListCombinationScope) -> Unit,
    onToggleMultiSelect: (String, Boolean) -> Unit,
    focusRequester: FocusRequester,
    onRowBoundsChange: (String, Rect?) -> Unit,
    host: SidebarHost,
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
                        // requireUnconsumed = false lets this see presses that child clickables
                        // already consumed, so a tap on any row still runs the focus check below.
                        awaitFirstDown(requireUnconsumed = false)
                        // A null result means the gesture was cancelled, such as a drag taken over
                        // by a scrollable, so focus is kept in that case.
                        val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                        val searchBounds = searchBoundsState.value
                        // The release position is local to the panel, so it is mapped into window
                        // space to match the search bounds, which updateBounds records with
                        // boundsInWindow.
                        val position = coordinatesState.value?.localToWindow(up.position)
                        // Focus is cleared when the search bounds or panel coordinates are not yet
                        // known, as well as for a release outside the search field.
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
                onRenameListItem = onRenameListItem,
                onToggleMultiSelect = onToggleMultiSelect,
                focusRequester = focusRequester,
                onRowBoundsChange = onRowBoundsChange,
                host = host,
            )
        },
    )
}

private fun currentBounds(): MutableState<Rect?>? = null

private fun currentReadyState(): SidebarState.Ready? = null

private fun SidebarMode.onModeChanged(
    activeMode: SidebarMode,
    onSelectMode: (SidebarMode) -> Unit,
    onQueryChange: (String) -> Unit,
    onClearMultiSelect: (Boolean) -> Unit,
    activeFilters: MutableState<Set<ListScopeFilter>>,
    activeFileFilters: MutableState<Set<FileScopeFilter>>,
) {
    // Scope filters are reset only when the mode actually changes; re-selecting the current mode
    // keeps them, while the query and multi-select are cleared in both cases.
    if (activeMode != this) {
        activeFilters.value = emptySet()
        activeFileFilters.value = emptySet()
    }
    // onSelectMode runs even when the mode is unchanged.
    onSelectMode(this)
    onQueryChange("")
    onClearMultiSelect(false)
}

private fun ListScopeFilter.toggleListScopeFilter(state: MutableState<Set<ListScopeFilter>>) {
    // toggleSetMember produces the new set, which is assigned as a whole so the state records a
    // change.
    state.value = toggleSetMember(state.value, this)
}

private fun FileScopeFilter.toggleFileScopeFilter(state: MutableState<Set<FileScopeFilter>>) {
    state.value = toggleSetMember(state.value, this)
}

private fun isAutoScrollAllowed(): Boolean = canAutoScroll()

/** Moves the keyboard cursor, activates the cursor row, or removes it in filters mode. */
private fun KeyIntent.handleKeyEvent(
    visibleItems: List<SidebarItem>,
    onSelect: (SourceItem2) -> Unit,
    focusRequester: FocusRequester,
    mode: SidebarMode,
    cursorKey: MutableState<String>,
): Boolean =
    when (this) {
        is KeyIntent.MoveCursor -> {
            // When neighborItem finds no row, such as at the edge of the visible list, the cursor
            // stays put and nothing is selected, yet the event is still reported as handled.
            neighborItem(
                cursorKey.value,
                visibleItems,
                delta.coerceIn(-1, 1),
            )?.let { next ->
                cursorKey.value = next
                // Moving the cursor also selects the row, so arrow keys navigate the library
                // directly instead of only highlighting.
                onSelect(SourceItem2.SelectLibraryItem(next))
            }
            true
        }
        KeyIntent.ActivateSelection -> {
            // Focus is requested before selecting, so the sidebar keeps keyboard focus after the
            // selection takes effect.
            focusRequester.requestFocus()
            onSelect(SourceItem2.SelectLibraryItem(cursorKey.value))
            true
        }
        // Removal is handled only in filters mode; elsewhere false is returned so the key event
        // can reach other handlers.
        KeyIntent.RemoveSelection ->
            if (mode == SidebarMode.Filters) {
                onSelect(SourceItem2.RemoveItem(cursorKey.value))
                true
            } else {
                false
            }
        else -> false
    }

private fun MutableState<Rect?>.updateBounds(coords: LayoutCoordinates) {
    value = coords.boundsInWindow()
}

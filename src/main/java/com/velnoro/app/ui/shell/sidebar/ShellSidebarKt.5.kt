package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.keyboard.KeyIntent
import com.velnoro.p3.ui.keyboard.KeyScope
import com.velnoro.p3.ui.keyboard.onPreviewKey
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace

// Leaves search mode when it is active but nothing has been typed.
private fun reportBlankSearch(searchActive: Boolean, query: String, onSearchActiveChange: ((Boolean) -> Unit)) {
    // A non-empty query keeps search open, so typed text is not lost by tapping outside.
    if (searchActive) {
        if (query.isEmpty()) {
            onSearchActiveChange(false)
        }
    }
}

private fun populateSidebarItems(
    searchActive: Boolean,
    searchQuery: String,
    mode: SidebarMode,
    callbacks: SearchCallbacks,
    sections: List<*>,
    primarySection: SidebarUiModel.SidebarSection?,
    filterSection: SidebarUiModel.SidebarSection?,
    selectedKey: String,
    workspace: ShellWorkspace,
    selection: Set<String>,
    onSelect: ((String) -> Unit),
    ready: SidebarState.Ready,
    item: SidebarUiModel.SidebarItem,
    secondItem: SidebarUiModel.SidebarItem,
    rowFocused: Boolean,
    onRowAction: ((String, Boolean) -> Unit),
    rowFocusRequester: FocusRequester,
    counter: SidebarCounter,
    expandedState: MutableState<String?>,
    listFilterState: MutableState<Set<ListScopeFilter>>,
    files: List<*>,
    fileFilterState: MutableState<Set<FileScopeFilter>>,
    lazyListScope: LazyListScope,
) {
    // A query of only whitespace counts as no search, so the normal mode sections stay visible
    // while search is active.
    if (searchActive && !searchQuery.isBlank()) {
        lazyListScope.item(key = "search") {
            SectionColumn {
                SidebarSearchSection(
                    ready,
                    mode,
                    searchQuery,
                    selectedKey,
                    workspace,
                    onSelect,
                )
            }
        }
    } else {
        // Only one mode's content is built at a time; the All mode is the only one that shows
        // grouped sections with expandable entries.
        if (mode == SidebarMode.All) {
            val rowContent: (@Composable () -> Unit) = {
                SidebarItemRow(
                    item,
                    secondItem,
                    selectedKey,
                    workspace,
                    rowFocused,
                    onSelect,
                    onRowAction,
                    rowFocusRequester,
                    counter,
                )
            }
            SidebarSection(
                lazyListScope,
                callbacks,
                rowContent,
                sections,
                primarySection?.items ?: emptyList(),
                filterSection?.items ?: emptyList(),
                selectedKey,
                workspace,
                selection,
                getQuery(expandedState) == selectedKey,
                // An expanded entry collapses, any other entry becomes the expanded one.
                { key: String, expanded: Boolean -> setQuery(expandedState, if (!expanded) key else null) },
                onSelect,
            )
        } else {
            if (mode == SidebarMode.Lists) {
                lazyListScope.item(key = "lists") {
                    SectionColumn {
                        SavedListsSection(
                            ready.lists,
                            getListScopeFilters(listFilterState),
                            if (getListScopeFilters(listFilterState).isEmpty()) "No lists saved" else "No matches",
                            selectedKey,
                            workspace,
                            onSelect,
                        )
                    }
                }
            } else {
                if (mode == SidebarMode.Filters) {
                    lazyListScope.item(key = "filters-mode") {
                        SectionColumn {
                            FiltersSection(
                                filterSection?.items ?: emptyList(),
                                selectedKey,
                                workspace,
                                onSelect,
                            )
                        }
                    }
                } else {
                    // A mode outside these four adds no item, leaving the list empty.
                    if (mode == SidebarMode.Files) {
                        lazyListScope.item(key = "files") {
                            SectionColumn {
                                FilesSection(
                                    files,
                                    getFileScopeFilters(fileFilterState).isNotEmpty(),
                                    selectedKey,
                                    workspace,
                                    onSelect,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SidebarContent(
    columnScope: ColumnScope,
    focusRequester: FocusRequester,
    searchActive: Boolean,
    keyState: MutableState<Set<Int>>,
    keyItems: List<*>,
    onSelect: ((String) -> Unit),
    mode: SidebarMode,
    searchQuery: String,
    onSearchActiveChange: ((Boolean) -> Unit),
    spacing: SpacingScale,
    lazyListState: LazyListState,
    ready: SidebarState.Ready,
    selectedKey: String,
    workspace: ShellWorkspace,
    callbacks: SearchCallbacks,
    item: SidebarUiModel.SidebarItem,
    secondItem: SidebarUiModel.SidebarItem,
    rowFocused: Boolean,
    onRowAction: ((String, Boolean) -> Unit),
    rowFocusRequester: FocusRequester,
    counter: SidebarCounter,
    sections: List<*>,
    primarySection: SidebarUiModel.SidebarSection?,
    filterSection: SidebarUiModel.SidebarSection?,
    selection: Set<String>,
    files: List<*>,
    boundsState: MutableState<LayoutCoordinates>,
    expandedState: MutableState<String?>,
    listFilterState: MutableState<Set<ListScopeFilter>>,
    fileFilterState: MutableState<Set<FileScopeFilter>>,
) {
    // The weight takes the space left in the parent column, and the sidebar is made focusable so
    // it can hold focus and receive key events itself.
    val modifier: Modifier = columnScope.run(
        block = { Modifier.fillMaxWidth().weight(1f) },
    ).focusRequester(focusRequester = focusRequester).focusable(
        enabled = true,
        interactionSource = null,
    )
    // Rebuilt when the key state holder, the key items, the select callback or the mode changes,
    // so keys act on the current list and mode. The focus requester is not a key; a different
    // requester passed later keeps the first one in this handler.
    val keyHandler: ((KeyIntent) -> Unit) = remember(
        keyState,
        keyItems,
        onSelect,
        mode,
    ) {
        { intent: KeyIntent ->
            handleKeyEvent(
                keyItems,
                onSelect,
                focusRequester,
                mode,
                keyState,
                intent,
            )
        }
    }
    // Key handling is off while the search field is active.
    val modifier3: Modifier = modifier.onPreviewKey(
        KeyScope.Sidebar,
        !searchActive,
        keyHandler,
    )
    // Remembered without keys, so the bounds holder captured on first composition stays in use; it
    // is expected to stay the same object for the life of this composable.
    val onPositioned: ((LayoutCoordinates) -> Unit) = remember {
        { coordinates: LayoutCoordinates -> updateBounds(boundsState, coordinates) }
    }
    val modifier4: Modifier = modifier3.onGloballyPositioned(
        onGloballyPositioned = onPositioned,
    )
    // Keyed on the search flag and query so a tap reads their current values; a lambda remembered
    // once would keep the first values and never close search.
    val onOutsideTap: (() -> Unit) = remember(
        searchActive,
        searchQuery,
        onSearchActiveChange,
    ) {
        { reportBlankSearch(searchActive, searchQuery, onSearchActiveChange) }
    }
    // The outside-tap handler is added after the key and position modifiers, so it wraps the
    // sidebar as already positioned.
    val modifier5: Modifier = modifier4.then(
        dismissOnOutsideTap(
            Modifier,
            onOutsideTap,
        ),
    )
    val paddingValues: PaddingValues = PaddingValues(all = spacing.space8)
    // Every value the list body reads is a key here, so the body is rebuilt when any of them
    // changes. The three MutableState holders are left out because the holder objects stay the
    // same while their values change, and the body reads those values only when it runs.
    val content: (LazyListScope.() -> Unit) = remember(
        searchActive,
        searchQuery,
        ready,
        mode,
        selectedKey,
        workspace,
        onSelect,
        callbacks,
        item,
        secondItem,
        rowFocused,
        onRowAction,
        rowFocusRequester,
        counter,
        sections,
        primarySection,
        filterSection,
        selection,
        files,
    ) {
        {
            // Runs inside the lazy list scope, so each branch adds items to the list being built.
            populateSidebarItems(
                searchActive,
                searchQuery,
                mode,
                callbacks,
                sections,
                primarySection,
                filterSection,
                selectedKey,
                workspace,
                selection,
                onSelect,
                ready,
                item,
                secondItem,
                rowFocused,
                onRowAction,
                rowFocusRequester,
                counter,
                expandedState,
                listFilterState,
                files,
                fileFilterState,
                this,
            )
        }
    }
    SidebarScaffold(
        lazyListState,
        paddingValues,
        modifier5,
        content,
    )
}

@Composable
private fun SidebarItemRow(
    item: SidebarUiModel.SidebarItem,
    secondItem: SidebarUiModel.SidebarItem,
    selectedKey: String,
    workspace: ShellWorkspace,
    rowFocused: Boolean,
    onSelect: ((String) -> Unit),
    onRowAction: ((String, Boolean) -> Unit),
    focusRequester: FocusRequester,
    counter: SidebarCounter,
) {
    // Forwards all values unchanged; the row owns no state of its own.
    workspaceRowsSection(
        item,
        secondItem,
        selectedKey,
        workspace,
        rowFocused,
        onSelect,
        onRowAction,
        focusRequester,
        counter,
    )
}

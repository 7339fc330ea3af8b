/*
 * Merges ten state flows (source order, source selection, folder keys, tags, folders, saved
 * filters and four boolean options) into one sidebar model through SidebarBuilder.buildSidebar,
 * republished as a single StateFlow. A change in any upstream flow rebuilds the whole model, while
 * the expandTree flag is fixed per instance.
 */
package com.velnoro.p3.ui.screens.tracks.sidebar

import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SavedFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class SidebarState(
    private val sourceProvider: SourceListViewModel,
    sourceOrder: StateFlow<List<String>>,
    tags: StateFlow<List<Tag>>,
    folders: StateFlow<List<LibraryFolder>>,
    savedFilters: StateFlow<List<SavedFilter>>,

    optionA: StateFlow<Boolean> = MutableStateFlow(false),
    optionB: StateFlow<Boolean> = MutableStateFlow(false),
    optionC: StateFlow<Boolean> = MutableStateFlow(false),
    optionD: StateFlow<Boolean> = MutableStateFlow(false),
    scope: CoroutineScope,
    private val expandTree: Boolean = false,
) {
    /**
     * Starts empty and is passed as expandedFolderIds on every build.
     */
    private val selectedKeysFlow = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Ten flows exceed the typed combine overloads, so values arrives as an untyped array indexed
     * in argument order. The options map out of order: 6 to virtual lists, 7 to hidden lists, 8 to
     * static routes and 9 to drag blocking. Eager sharing collects from construction, with Loading
     * shown until every flow has emitted once.
     */
    @Suppress("UNCHECKED_CAST")
    val state: StateFlow<SidebarUiState> = combine(
        sourceOrder,
        sourceProvider.selection,
        selectedKeysFlow,
        tags,
        folders,
        savedFilters,
        optionA,
        optionB,
        optionC,
        optionD,
    ) { values ->
        SidebarUiState.Ready(
            SidebarBuilder.buildSidebar(
                filterSourceNames = values[0]!! as List<String>,
                expandedSourceNames = values[1]!! as Set<String>,
                expandedFolderIds = values[2]!! as Set<String>,
                allTags = values[3]!! as List<Tag>,
                allFolders = values[4]!! as List<LibraryFolder>,
                savedFilters = values[5]!! as List<SavedFilter>,
                showStaticRoutes = values[8]!! as Boolean,
                showGroupsAndNestedItems = expandTree,
                showVirtualListsSection = values[6]!! as Boolean,
                showHiddenLists = values[7]!! as Boolean,
                dragBlocked = values[9]!! as Boolean,
            )
        )
    }
        .stateIn(scope, SharingStarted.Eagerly, SidebarUiState.Loading)
}

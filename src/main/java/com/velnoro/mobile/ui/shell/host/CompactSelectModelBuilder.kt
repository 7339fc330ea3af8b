/*
 * Turns the sidebar state into the model for the compact select screen, and returns a loading
 * model until the state is Ready. Source-section items are split into the library and
 * hidden-tracks top rows plus groups, one per source header, whose following items become child
 * rows through toRow. Selected sources swap in their children from the search model, and
 * markCollapsedFolders then prunes rows under closed folders. Filter rows, linked list rows and
 * pinned rows are built next, where the pinned rows reuse search children, filters and list items
 * in the caller's id order. describeChangeCounts and containsItem are standalone helpers over the
 * same state.
 */
package com.velnoro.mobile.ui.shell.host

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.music.ui.designsystem.icons.icon
import com.velnoro.p3.ui.screens.tracks.sidebar.joinKey
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel.SidebarItem
import com.velnoro.ui.shell.compact.select.CompactSelectRowKind
import com.velnoro.ui.shell.compact.select.CompactSelectRowUiModel
import com.velnoro.ui.shell.compact.select.CompactSelectTopRow
import com.velnoro.ui.shell.compact.select.CompactSelectUiModel
import com.velnoro.ui.shell.compact.select.CompactSourceUiModel
import com.velnoro.app.ui.shell.dialogs.canDelete
import com.velnoro.app.ui.shell.dialogs.canRename
import com.velnoro.app.ui.shell.dialogs.findTag
import com.velnoro.app.ui.shell.dialogs.hasEditableTag
import com.velnoro.app.ui.shell.library.kindOfType
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.app.ui.shell.sidebar.ShellSidebarListItemKind
import com.velnoro.app.ui.shell.sidebar.SidebarCounter
import com.velnoro.app.ui.shell.sidebar.SidebarListCombinationScope
import com.velnoro.app.ui.shell.sidebar.ShellSidebarListItem
import com.velnoro.app.ui.shell.sidebar.SidebarListItemType
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.app.ui.shell.sidebar.ShellListInspectorSummary
import com.velnoro.player.ui.shell.compact.CompactListPendingSync
import com.velnoro.app.ui.shell.sidebar.toSourceKind
import com.velnoro.app.ui.shell.sidebar.SidebarScopeResolver.parseLinkedListKey
import com.velnoro.app.ui.shell.sidebar.SidebarScopeResolver.toLinkedListKey

/**
 * A null pinnedItemIds means pinning is off: every pinState call then yields null and the pinned
 * section is empty, while an empty list still gives rows a false pin state.
 */
fun buildCompactSelectUiModel(
    sidebarState: SidebarState,
    selectedItemId: String,
    workspace: ShellWorkspace,
    allTags: List<Tag>,
    pinnedKeys: Set<String>,
    sidebarCounter: SidebarCounter,
    pinnedItemIds: List<String>?,
): CompactSelectUiModel {
    if (sidebarState !is SidebarState.Ready) {
        return CompactSelectUiModel(loading = true)
    }

    val pinnedSet = pinnedItemIds?.toSet()
    val sourceSection = sidebarState.model.sections.find { it.id == "sources" }
    val capturedSection = sidebarState.model.sections.find { it.id == "captured" }
    val filtersSection = sidebarState.model.sections.find { it.id == "filters" }

    // Rows count as selected only in the Library workspace, so the same selectedItemId highlights
    // nothing elsewhere.
    fun isSelected(id: String): Boolean = workspace == ShellWorkspace.Library && selectedItemId == id
    // Returns null when pinning is off, and the rows below read null as "show no pin control".
    fun pinState(id: String): Boolean? = pinnedSet?.contains(id)

    // Each source header becomes one row, and its children are the non-header items that follow
    // it. isExpanded comes from the isPinned callback keyed by sourceName, and childrenLoaded is
    // true if the header is expanded or any child exists.
    fun buildSourceRows(
        sources: List<SidebarItem>,
        isPinned: (String) -> Boolean,
    ): List<CompactSourceUiModel> =
        sources.groupBySection().map { (topic, items) ->
            CompactSourceUiModel(
                itemId = topic.id,
                sourceName = topic.sourceName,
                label = topic.label,
                countLabel = topic.trackCount,
                kind = topic.sourceName.toSourceKind(),
                selected = isSelected(topic.id),
                hasChildren = topic.expandable,
                isExpanded = isPinned(topic.sourceName),
                isSyncing = sidebarState.isItemVisible(topic.id),
                isRestoring = sidebarState.isItemSelectable(topic.id),
                children = items.map { toRow(it, sidebarState, allTags, ::isSelected, ::pinState) },
                childrenLoaded = topic.expanded || items.isNotEmpty(),
            )
        }

    // The library and hidden-tracks entries become fixed top rows, so they are filtered out of the
    // per-source topics below.
    val librarySource = sourceSection?.items?.find { it.id == "source:all" }
    val hiddenSource = sourceSection?.items?.find { it.id == "hidden:tracks" }
    val baseSourceTopics = (sourceSection?.items ?: emptyList())
        .filter { it.id != "source:all" && it.id != "hidden:tracks" }
    val searchSourceTopics = (sidebarState.searchModel.sections.find { it.id == "sources" }?.items ?: emptyList())
        .filter { it.id != "source:all" && it.id != "hidden:tracks" }
    // Search rows are built with every source treated as expanded, because they only supply
    // children here and the expansion flag is not used for them.
    val searchSources = buildSourceRows(searchSourceTopics) { true }
    // Keyed by sourceName, so if two search sources share a name, the later one's children win.
    val searchChildrenBySource = searchSources.associate { it.sourceName to it.children }
    // Selected sources take their child rows from the search model.
    val sources = buildSourceRows(baseSourceTopics) { pinnedKeys.contains(it) }.map { row ->
        val searchChildren = searchChildrenBySource[row.sourceName]
        // The swap happens only when the row is selected, not flagged isRestoring, and present in
        // the search model. childrenLoaded is then forced true even if the search children list is
        // empty.
        if (row.selected && !row.isRestoring && searchChildren != null)
            row.copy(children = markCollapsedFolders(searchChildren, sidebarState.expandedFolderKeys), childrenLoaded = true)
        else row
    }
    val filterItems = (filtersSection?.items ?: emptyList())
        .map { item ->
            val pinnable = item is SidebarItem.IdleItem
            CompactSelectRowUiModel(
                itemId = item.id, label = item.label, countLabel = item.countLabel,
                kind = CompactSelectRowKind.Filter, selected = isSelected(item.id),
                showDelete = pinnable,
                showRename = pinnable && item.id != "capture:all",
                listTypeLabel = "filter",
                isPinned = if (pinnable) pinState(item.id) else null,
            )
        }

    // Pinned rows are built from the search children rather than the pinned-expanded base rows, so
    // their content does not depend on which sources are open.
    val pinnedRows = if (pinnedItemIds != null) {
        mergeSelectedRows(pinnedItemIds, searchSources, filterItems, sidebarState, ::isSelected)
    } else {
        emptyList()
    }
    // Combined lists are every list item whose id parses as a linked list key, with the normal pin
    // state.
    val combinedLists = buildLeafRows(sidebarState, ::isSelected, ::pinState)

    return CompactSelectUiModel(
        loading = false,
        library = librarySource?.let {
            // Only the library row carries syncing and restoring flags; the captured and hidden
            // rows do not.
            CompactSelectTopRow(itemId = it.id, label = it.label, countLabel = it.countLabel, selected = isSelected(it.id), isSyncing = sidebarState.isItemVisible(it.id), isRestoring = sidebarState.isItemSelectable(it.id))
        },
        captured = capturedSection?.items?.firstOrNull()?.let {
            CompactSelectTopRow(itemId = it.id, label = it.label, countLabel = it.countLabel, selected = isSelected(it.id))
        },
        hiddenTracks = hiddenSource?.let {
            // The label is fixed text, and selection checks the literal id instead of the item's
            // own id.
            CompactSelectTopRow(itemId = it.id, label = "Hidden tracks", countLabel = it.countLabel, selected = isSelected("hidden:tracks"))
        },
        pinned = pinnedRows,
        combinedLists = combinedLists,
        sources = sources,
        searchSources = searchSources,
        filters = filterItems,
        hasAnyLists = sidebarState.listItems.isNotEmpty(),
        syncPendingCount = sidebarCounter.totalCount,
        syncSummary = describeChangeCounts(sidebarCounter.pendingChanges, sidebarCounter.activeDuplicateSuggestions),
    )
}

// ── row building ─────────────────────────────────────────────────────────

private fun toRow(
    item: SidebarItem,
    sidebarState: SidebarState.Ready,
    allTags: List<Tag>,
    isSelected: (String) -> Boolean,
    pinnedState: (String) -> Boolean?,
): CompactSelectRowUiModel {
    // Computed once for the row and used only by the DropItem branch.
    val isSyncing = sidebarState.isItemVisible(item.id)
    return when (item) {
        is SidebarItem.DropItem -> {
            // The id prefix decides tag versus playlist. An unprefixed DropItem still gets the
            // Playlist type, but canEditList is false, so every edit field ends up false, empty or
            // null.
            val explicitPlaylist = item.id.startsWith("source-child:playlist:")
            val explicitTag = item.id.startsWith("source-child:tag:")
            val listType = when {
                explicitPlaylist -> SidebarListItemType.Playlist
                explicitTag -> SidebarListItemType.Tag
                else -> SidebarListItemType.Playlist
            }
            val combinationScope = if (item.isLinkedToVisibleList) SidebarListCombinationScope.CombinedItem else SidebarListCombinationScope.Standalone
            val canEditList = explicitPlaylist || explicitTag
            CompactSelectRowUiModel(
                itemId = item.id,
                label = item.label,
                countLabel = item.countLabel,
                kind = if (explicitTag) CompactSelectRowKind.Tag else CompactSelectRowKind.Playlist,
                selected = isSelected(item.id),
                indent = item.depth,
                isLinked = item.isLinkedToVisibleList,
                isSyncing = isSyncing,
                showCombineLists = canEditList && hasEditableTag(item.id, allTags),
                sourceKinds = if (canEditList) {
                    // Yields one source kind from the matching tag's source type. Local sources, a
                    // missing tag or a missing type all give an empty list.
                    findTag(item.id, allTags)?.source?.source?.type
                        ?.takeIf { it != SourceType.Local }
                        ?.let { listOf(kindOfType(it)) }.orEmpty()
                } else emptyList(),
                showRename = canEditList && canRename(item.id, allTags),
                showDelete = canEditList && canDelete(item.id, allTags),
                detachLabel = if (canEditList && item.isLinkedToVisibleList) {
                    // Detach only appears for editable lists linked to a visible list, with
                    // wording chosen by tag versus playlist.
                    if (explicitTag) "Detach tag" else "Detach playlist"
                } else null,
                listTypeLabel = if (explicitTag) "tag" else "playlist",
                sidebarListItemType = if (canEditList) listType else null,
                combinationScope = if (canEditList) combinationScope else null,
                isPinned = if (canEditList) pinnedState(item.id) else null,
                pendingSync = pendingSyncFor(sidebarState, item.id)?.let { pendingSyncOf(it) },
                combinedListId = if (canEditList && item.isLinkedToVisibleList) {
                    // The tag's linkGroupId must parse as a Long; a non-numeric or absent value
                    // leaves combinedListId null.
                    findTag(item.id, allTags)?.linkGroupId?.toLongOrNull()?.let { toLinkedListKey(it) }
                } else null,
            )
        }
        is SidebarItem.ExpandableItem -> CompactSelectRowUiModel(
            itemId = item.id, label = item.label, countLabel = item.countLabel,
            kind = CompactSelectRowKind.Folder, selected = isSelected(item.id), indent = item.depth,
            hasChildren = item.hasChildren, isExpanded = item.isExpanded,
            folderKey = joinKey(item.sourceKey, item.sourceItemIdAtSource),
            isPinned = pinnedState(item.id),
        )
        else -> CompactSelectRowUiModel(itemId = item.id, label = item.label, countLabel = item.countLabel, kind = CompactSelectRowKind.Playlist, selected = isSelected(item.id))
    }
}

/**
 * Output follows itemIds order with duplicates removed. Ids found in neither source are dropped,
 * and every kept search or filter row is reset to indent 0.
 */
private fun mergeSelectedRows(
    itemIds: List<String>, searchSources: List<CompactSourceUiModel>,
    filterItems: List<CompactSelectRowUiModel>, sidebarState: SidebarState.Ready,
    isSelected: (String) -> Boolean,
): List<CompactSelectRowUiModel> {
    if (itemIds.isEmpty()) return emptyList()
    val idSet = itemIds.toSet()
    // Search children are flattened into plain rows: they lose expansion, and they take their
    // parent source's kind as sourceKinds. Only rows with a non-null pin state qualify, and when a
    // filter and a child share an id, associateBy keeps the filter.
    val searchAll = searchSources.asSequence()
        .flatMap { source ->
            source.children.asSequence()
                .filter { idSet.contains(it.itemId) && it.isPinned != null }
                .map { it.copy(hasChildren = false, isExpanded = false, sourceKinds = listOf(source.kind)) }
        }
        .plus(filterItems.asSequence().filter { idSet.contains(it.itemId) && it.isPinned != null })
        .associateBy { it.itemId }
    // Only list items with a linked list key are eligible, and they are used only when no search
    // or filter row matched the id.
    val listItemsById = sidebarState.listItems
        .filter { idSet.contains(it.id) && parseLinkedListKey(it.id) != null }
        .associateBy { it.id }
    return itemIds.distinct().mapNotNull { id ->
        searchAll[id]?.copy(indent = 0)
            ?: listItemsById[id]?.toSelectRow(sidebarState, isSelected, true)
    }
}

/**
 * Returns one row per list item whose id parses as a linked list key, in listItems order.
 */
private fun buildLeafRows(
    sidebarState: SidebarState.Ready,
    isSelected: (String) -> Boolean,
    pinnedState: (String) -> Boolean?,
): List<CompactSelectRowUiModel> =
    sidebarState.listItems
        .filter { parseLinkedListKey(it.id) != null }
        .map { it.toSelectRow(sidebarState, isSelected, pinnedState(it.id)) }

/**
 * List rows have no count and are always marked linked. A row is syncing if the item says so or
 * the sidebar reports it, and at most the first three source kinds are kept.
 */
private fun ShellSidebarListItem.toSelectRow(
    sidebarState: SidebarState.Ready,
    isSelected: (String) -> Boolean,
    pinned: Boolean?,
): CompactSelectRowUiModel = CompactSelectRowUiModel(
    itemId = id,
    label = label,
    countLabel = null,
    kind = if (kind == ShellSidebarListItemKind.Tag) CompactSelectRowKind.Tag else CompactSelectRowKind.Playlist,
    selected = isSelected(id),
    isLinked = true,
    isSyncing = isSyncing || sidebarState.isItemVisible(id),
    isPinned = pinned,
    sourceKinds = sources.take(3),
)

// Hides rows nested under collapsed folders and marks each folder's expanded state.
fun markCollapsedFolders(rows: List<CompactSelectRowUiModel>, expandedFolderKeys: Set<String>): List<CompactSelectRowUiModel> {
    // Holds the indent of the closed folder being skipped. Any row deeper than it is hidden, and
    // the first row at or above that depth ends the skip and is then checked itself. For example,
    // rows F(0, closed), a(1), G(1), b(2), s(0) reduce to F and s.
    var collapsedIndent: Int? = null
    return rows.mapNotNull { row ->
        val capture = collapsedIndent
        if (capture != null) {
            // Strictly deeper rows are hidden, so a sibling at the same indent ends the hidden
            // span.
            if (row.indent > capture) return@mapNotNull null
            collapsedIndent = null
        }
        // Rows without a folderKey are never treated as folders here, even when their kind is
        // Folder.
        if (row.kind == CompactSelectRowKind.Folder && row.folderKey != null) {
            val expanded = row.folderKey in expandedFolderKeys
            if (!expanded) collapsedIndent = row.indent
            row.copy(isExpanded = expanded)
        } else row
    }
}

/**
 * Items that come before the first MetricSourceItem have no group to join and are dropped.
 */
private fun List<SidebarItem>.groupBySection(): List<Pair<SidebarItem.MetricSourceItem, List<SidebarItem>>> {
    val topics = mutableListOf<Pair<SidebarItem.MetricSourceItem, MutableList<SidebarItem>>>()
    for (item in this) {
        when (item) {
            is SidebarItem.MetricSourceItem -> topics += item to mutableListOf()
            else -> topics.lastOrNull()?.second?.add(item)
        }
    }
    return topics.map { (topic, items) -> topic to items.toList() }
}

/**
 * With 1 change and 3 duplicates this gives "1 change · 3 duplicates". Zero or negative counts are
 * left out, and when both are left out the result is null, not an empty string.
 */
fun describeChangeCounts(pendingChanges: Int, activeDuplicateSuggestions: Int): String? =
    listOfNotNull(
        pendingChanges.takeIf { it > 0 }?.let { if (it == 1) "1 change" else "$it changes" },
        activeDuplicateSuggestions.takeIf { it > 0 }?.let { if (it == 1) "1 duplicate" else "$it duplicates" },
    ).joinToString(" · ").ifEmpty { null }

/**
 * Returns false for any state that is not Ready. Linked list keys are checked only against
 * listItems.
 */
fun containsItem(sidebarState: SidebarState, itemId: String): Boolean {
    val ready = sidebarState as? SidebarState.Ready ?: return false
    if (parseLinkedListKey(itemId) != null) {
        return ready.listItems.any { it.id == itemId }
    }
    // Searches the main sections first, then the search sections, and takes the first item with a
    // matching id, remembering which section it came from.
    val (sectionId, item) = (ready.model.sections + ready.searchModel.sections)
        .asSequence()
        .flatMap { section -> section.items.asSequence().map { section.id to it } }
        .firstOrNull { it.second.id == itemId }
        ?: return false
    // A DropItem counts only with a playlist or tag prefix, and an IdleItem only when it sits in
    // the filters section; every folder counts.
    return when (item) {
        is SidebarItem.DropItem -> item.id.startsWith("source-child:playlist:") || item.id.startsWith("source-child:tag:")
        is SidebarItem.ExpandableItem -> true
        is SidebarItem.IdleItem -> sectionId == "filters"
        else -> false
    }
}

/** A row's count as the sidebar shows it: a source's tracks, a list's or a folder's count. */
private val SidebarItem.countLabel: String?
    get() = when (this) {
        is SidebarItem.MetricSourceItem -> trackCount
        is SidebarItem.DropItem -> countLabel
        is SidebarItem.ExpandableItem -> countLabel
        else -> null
    }

/** What the list inspector says of a list's change waiting for the next sync. */
private fun pendingSyncFor(sidebarState: SidebarState.Ready, itemId: String): ShellListInspectorSummary? =
    sidebarState.listInspectorSummaries[itemId]

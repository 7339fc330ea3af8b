/*
 * Builds the UI models for the compact library screen from one CompactSelectUiModel: the root page
 * with its tiles, pinned rows, source rows, filters and hidden tracks; detail pages for a source,
 * a folder or all playlists; breadcrumb paths; and search results. The builders that read sources
 * prefer searchSources and fall back to sources. Source and child rows all pass through the same
 * private toRow, toChildRow and rowLabel helpers, so titles, kind labels and destinations match on
 * every page. buildSourceEntries gathers playlists and tags across non-file sources and folds the
 * members of a known combined list into one row. The functions keep no state between calls.
 */
package com.velnoro.mobile.ui.shell.host

import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.SourceKindMapper
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.app.ui.shell.compact.library.CompactLibraryLeading
import com.velnoro.app.ui.shell.compact.library.CompactLibraryRootUiModel
import com.velnoro.app.ui.shell.compact.library.CompactLibraryRowUiModel
import com.velnoro.app.ui.shell.compact.library.CompactLibrarySearchFilter
import com.velnoro.app.ui.shell.compact.library.CompactLibrarySearchUiModel
import com.velnoro.app.ui.shell.compact.library.CompactLibraryTileUiModel
import com.velnoro.app.ui.shell.compact.library.CompactSourcePageUiModel
import com.velnoro.app.ui.shell.compact.library.filterLibraryRows
import com.velnoro.p3.ui.shell.compact.search.SearchLibraryRowUiModel
import com.velnoro.ui.shell.compact.select.CompactCreateListSource
import com.velnoro.ui.shell.compact.select.CompactSelectRowKind
import com.velnoro.ui.shell.compact.select.CompactSelectRowUiModel
import com.velnoro.ui.shell.compact.select.CompactSelectUiModel
import com.velnoro.ui.shell.compact.select.CompactSourceUiModel

fun buildLibraryState(
    state: CompactSelectUiModel,
    pinnedKeys: List<String>?,
    toSaveCount: Int?,
    showToSave: Boolean,
    hasLibraryTileSources: Boolean,
    showLibraryTiles: Boolean,
): CompactLibraryRootUiModel {
    // Returns a loading model while state is loading; unavailable or hidden library tiles are
    // left out of the loaded model instead.
    if (state.loading) return CompactLibraryRootUiModel(loading = true)
    val showTiles = hasLibraryTileSources && showLibraryTiles
    // A null pinnedKeys stays null here, so rows get isPinned = null rather than false, and
    // nothing is treated as pinned below.
    val pinned = pinnedKeys?.toSet()
    val libSources = state.searchSources ?: state.sources
    val sourceRows = libSources.map { it.toRow(pinned, state.createListSources) }
    val rowBySourceChild = buildMap {
        libSources.forEach { source ->
            source.children.forEach { child -> put(child.itemId, child.toChildRow(source)) }
        }
    }
    // The row keyed "capture:all" is dropped from the filter rows; the same key is the fallback id
    // of the Captured tile built below.
    val filterRows = state.filters.filter { it.itemId != "capture:all" }.map { it.toRow(null, "") }
    // Pinned rows prefer the row built under their source; pinned sources and filters override by key.
    val rowsByKey = buildMap {
        // For a pinned row with no source-built counterpart, the kind label is "combined" when it
        // has a combinedListId, otherwise the label of its first source kind, otherwise null.
        state.pinned.forEach { row -> put(row.itemId, rowBySourceChild[row.itemId] ?: row.toRow(if (row.combinedListId != null) "combined" else row.sourceKinds.firstOrNull()?.let { SourceKindMapper.label(it) }, "")) }
        sourceRows.forEach { row -> if (pinned?.contains(row.itemId) == true) put(row.itemId, row) }
        filterRows.forEach { row -> if (pinned?.contains(row.itemId) == true) put(row.itemId, row) }
    }
    val library = state.library?.let { CompactLibraryTileUiModel(it.itemId, "All tracks", it.countLabel, "tracks", isSyncing = it.isSyncing, isRestoring = it.isRestoring) }
    // Counted from buildSourceEntries, so several children folded into one combined list count
    // once. For example, two children sharing a known combined id plus one ordinary playlist give
    // 2. A count of 0 yields no tile.
    val playlistCount = buildSourceEntries(state, libSources).size
    val playlistTile = playlistCount.takeIf { it > 0 }?.let { count ->
        CompactLibraryTileUiModel("compact:all-playlists", CompactDestination.AllPlaylists.label, count.toString(), "playlists")
    }
    val capturedPost = state.captured
    val toSave = CompactLibraryTileUiModel(capturedPost?.itemId ?: "capture:all", "Captured", capturedPost?.countLabel, "posts", toSaveCount)
    // Pinned rows follow the order of pinnedKeys. A repeated key appears once, and keys with no
    // matching row are dropped.
    val pinnedRows = (pinnedKeys ?: emptyList()).distinct().mapNotNull { rowsByKey[it] }
    val hidden = state.hiddenTracks?.let { CompactLibraryRowUiModel(itemId = it.itemId, title = "Hidden tracks", kindLabel = null, countLabel = it.countLabel, leading = CompactLibraryLeading.Hidden, destination = CompactDestination.Tracks(it.itemId, "Hidden tracks")) }
    return CompactLibraryRootUiModel(false, library.takeIf { showTiles }, playlistTile.takeIf { showTiles }, null, toSave.takeIf { showToSave }, pinnedRows, sourceRows, filterRows, hidden)
}

/**
 * Returns null when the destination's source or folder is not found, or when the destination is
 * not a source, folder or all-playlists page.
 */
fun buildDetailState(state: CompactSelectUiModel, destination: CompactDestination, pinnedKeys: List<String>?): CompactSourcePageUiModel? {
    val sources = state.searchSources ?: state.sources
    return when (destination) {
        is CompactDestination.Source -> {
            val source = sources.firstOrNull { it.itemId == destination.itemId } ?: return null
            // Only children at the shallowest indent become visible rows. For indents 0, 0, 1 that
            // is the first two. Non-folder children at any depth stay searchable.
            val children = source.children; val topIndent = children.minOfOrNull { it.indent } ?: 0
            CompactSourcePageUiModel(source.label, children.describeItemCount(source.kind), sourceName = source.label, rowsLabel = if (source.kind == SourceKind.Files) "Folders" else "Playlists", rows = children.filter { it.indent == topIndent }.map { it.toChildRow(source) }, searchableRows = children.filter { it.kind != CompactSelectRowKind.Folder }.map { it.toChildRow(source) }, actions = source.toRow(pinnedKeys?.toSet(), state.createListSources).actions, allTracks = source.allTracks())
        }
        is CompactDestination.Folder -> {
            val source = sources.firstOrNull { it.sourceName == destination.sourceName } ?: return null
            val children = source.children; val folderIndex = children.indexOfFirst { it.itemId == destination.itemId }
            if (folderIndex < 0) return null
            // The folder's contents are the rows after it that are indented deeper.
            val folder = children[folderIndex]; val descendants = children.drop(folderIndex + 1).takeWhile { it.indent > folder.indent }
            // When the folder has no descendants, the indent falls back to one below the folder.
            // The row list is then empty either way.
            val rowIndent = descendants.minOfOrNull { it.indent } ?: folder.indent + 1
            // describeItemCount is called without a source kind here, so the count is always
            // worded as playlists. The folder row itself becomes the page actions only when it has
            // extra actions.
            CompactSourcePageUiModel(folder.label, descendants.describeItemCount(), sourceName = source.label, rows = descendants.filter { it.indent == rowIndent }.map { it.toChildRow(source) }, searchableRows = descendants.filter { it.kind != CompactSelectRowKind.Folder }.map { it.toChildRow(source) }, actions = folder.takeIf { it.hasExtraActions() })
        }
        CompactDestination.AllPlaylists -> { val entries = buildSourceEntries(state, sources); CompactSourcePageUiModel(destination.label, formatCount(entries.size, "playlist"), sourceName = "", rows = entries, searchableRows = entries) }
        else -> null
    }
}

/**
 * Resolves an id to the chain of destinations leading to it. A top-level source gives a
 * one-element path. A child gives the source, then its enclosing folders, then the child itself.
 * An unknown id falls back to a bare Tracks destination.
 */
fun buildBreadcrumbPath(state: CompactSelectUiModel, sourceId: String, sourceName: String): List<CompactDestination> {
    val sources = state.searchSources ?: state.sources
    val source = sources.firstOrNull { it.itemId == sourceId }
    if (source != null) return listOf(source.toRow(null, emptyList()).destination)
    for (source in sources) {
        val children = source.children; val index = children.indexOfFirst { it.itemId == sourceId }
        if (index < 0) continue
        // Walk backwards collecting the enclosing folders, outermost first.
        val row = children[index]; val folders = ArrayDeque<CompactSelectRowUiModel>(); var indent = row.indent
        // Each folder found lowers the indent bound, so only ancestors are kept. For a row at
        // indent 2, a folder at indent 1 is taken, then one at indent 0. A sibling folder at
        // indent 1 that appears above the first ancestor is skipped.
        for (i in index - 1 downTo 0) children[i].takeIf { it.indent < indent && it.kind == CompactSelectRowKind.Folder }?.let {
            folders.addFirst(it)
            indent = it.indent
        }
        return buildList {
            add(source.toRow(null, emptyList()).destination)
            folders.forEach { add(it.toChildRow(source).destination) }
            add(row.toChildRow(source).destination)
        }
    }
    return listOf(CompactDestination.Tracks(sourceId, sourceName))
}

fun searchLibrary(
    state: CompactSelectUiModel, query: String, filter: CompactLibrarySearchFilter,
    trackResults: List<SearchLibraryRowUiModel>, trackCount: Int, trackSearchPending: Boolean,
): CompactLibrarySearchUiModel {
    // A blank query returns an empty result that still carries the chosen filter.
    val trimmed = query.trim(); if (trimmed.isEmpty()) return CompactLibrarySearchUiModel(filter = filter)
    val sources = state.searchSources ?: state.sources
    val candidates = buildSourceEntries(state, sources) + state.filters.filter { it.itemId != "capture:all" }.map { it.toRow(null, "") }
    // Among the rows that filterLibraryRows keeps, a prefix match on the title or an alias sorts
    // first, and ties sort by title ignoring case. For the query "ro", "Rock" (rank 0) comes
    // before "Euro" (rank 1).
    val matches = filterLibraryRows(candidates, trimmed).sortedWith(compareBy<CompactLibraryRowUiModel> { it.matchRank(trimmed) }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title })
    val sourceMatches = sources.filter { it.label.contains(trimmed, ignoreCase = true) }.map { it.toRow(null, emptyList()) }
    val showAll = filter == CompactLibrarySearchFilter.All
    // Under the All filter, the row and track lists are cut to five each while the totals still
    // report the full counts. Source-name matches appear only under All. The track total never
    // drops below the number of results passed in.
    return CompactLibrarySearchUiModel(query, filter, if (showAll) matches.take(5) else matches, matches.size, if (showAll) trackResults.take(5) else trackResults, maxOf(trackCount, trackResults.size), trackSearchPending, if (showAll) sourceMatches else emptyList())
}

/**
 * Used as the itemId of a source's all-tracks row, so that row cannot collide with the source's
 * own itemId.
 */
fun allTracksKey(sourceId: String): String = "all-tracks-in:$sourceId"

// Rows whose title or an alias starts with the query sort first.
private fun CompactLibraryRowUiModel.matchRank(query: String): Int = if ((listOf(title) + alsoKnownAs).any { it.startsWith(query, ignoreCase = true) }) 0 else 1

// Playlists and tags of non-file sources; children belonging to a known combined list are
// replaced by the combined row, which lists their other names as aliases.
private fun buildSourceEntries(state: CompactSelectUiModel, sources: List<CompactSourceUiModel>): List<CompactLibraryRowUiModel> {
    val combinedLists = state.combinedLists.associateBy { it.itemId }
    // File sources are skipped entirely. Of the remaining children, only playlists and tags are
    // collected, each paired with its source for labelling.
    val raw = sources.filter { it.kind != SourceKind.Files }.flatMap { source -> source.children.filter { it.kind == CompactSelectRowKind.Playlist || it.kind == CompactSelectRowKind.Tag }.map { it to source } }
    // A child passes through as its own row when it has no combinedListId, or when that id is not
    // among state.combinedLists.
    val passthrough = raw.filter { (child, _) -> child.combinedListId?.let(combinedLists::containsKey) != true }.map { (child, source) -> child.toChildRow(source) }
    // Keys keep first-seen order. Ids that are not known combined lists also collect names here,
    // but the lookup on the next line drops them.
    val aliasesByCombinedId = linkedMapOf<String, MutableList<String>>(); raw.forEach { (child, _) -> child.combinedListId?.let { aliasesByCombinedId.getOrPut(it) { mutableListOf() } += child.label } }
    // Aliases are deduplicated exactly, then any alias equal to the list's label ignoring case is
    // removed. Members "Chill", "chill" and "Chill Mix" under a list labelled "Chill" leave only
    // "Chill Mix".
    val combined = aliasesByCombinedId.keys.mapNotNull(combinedLists::get).map { list -> list.toRow("combined", "").copy(alsoKnownAs = aliasesByCombinedId[list.itemId].orEmpty().distinct().filter { !it.equals(list.label, ignoreCase = true) }) }
    return (passthrough + combined).sortedWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.title, b.title) }
}

private fun CompactSourceUiModel.toRow(pinnedKeys: Set<String>?, createListSources: List<CompactCreateListSource> = emptyList()): CompactLibraryRowUiModel {
    // The create-list target is the first entry whose sourceName matches this source's sourceName
    // ignoring case.
    val pinned = pinnedKeys?.contains(itemId); val createSource = createListSources.firstOrNull { it.sourceName.equals(sourceName, ignoreCase = true) }
    val row = CompactSelectRowUiModel(itemId = itemId, label = label, countLabel = countLabel, kind = CompactSelectRowKind.Folder, isPinned = pinned, newListIn = createSource)
    // The subtitle counts playlist and tag children. When there are none, it falls back to the
    // count label followed by "tracks", or to null when there is no count label.
    return CompactLibraryRowUiModel(itemId = itemId, title = label, kindLabel = null, fixedSubtitle = children.describeItemCount(kind) ?: countLabel?.let { "$it tracks" }, leading = CompactLibraryLeading.Source, sourceKind = kind, destination = CompactDestination.Source(itemId, sourceName, label), actions = row.takeIf { it.hasExtraActions() }, isSyncing = isSyncing, isRestoring = isRestoring)
}

private fun CompactSourceUiModel.allTracks(): CompactLibraryRowUiModel {
    val destinationLabel = CompactLibraryHost.allTracksTitle(label)
    return CompactLibraryRowUiModel(itemId = allTracksKey(itemId), title = destinationLabel, kindLabel = null, countLabel = countLabel, leading = CompactLibraryLeading.AllTracksInSource, sourceKind = kind, destination = CompactDestination.Tracks(itemId, destinationLabel), isSyncing = isSyncing, isRestoring = isRestoring)
}

// In file sources every child except a saved filter is shown as a folder.
private fun CompactSelectRowUiModel.toChildRow(source: CompactSourceUiModel): CompactLibraryRowUiModel {
    val row = toRow(source.label, source.sourceName)
    return if (source.kind == SourceKind.Files && kind != CompactSelectRowKind.Filter) row.copy(kindLabel = "Folder") else row
}

private fun CompactSelectRowUiModel.toRow(sourceLabel: String?, sourceName: String): CompactLibraryRowUiModel {
    val folder = kind == CompactSelectRowKind.Folder; val label = rowLabel(sourceLabel)
    // Folder rows drop their count and open a Folder destination; every other kind opens a Tracks
    // destination. Actions are the row itself with its indent reset to 0, and only when it has
    // extra actions.
    return CompactLibraryRowUiModel(itemId = itemId, title = this.label, kindLabel = label, countLabel = countLabel.takeUnless { folder }, leading = when (kind) { CompactSelectRowKind.Playlist -> CompactLibraryLeading.Playlist; CompactSelectRowKind.Tag -> CompactLibraryLeading.Tag; CompactSelectRowKind.Folder -> CompactLibraryLeading.Folder; CompactSelectRowKind.Filter -> CompactLibraryLeading.Filter }, sourceKind = sourceKinds.firstOrNull(), destination = if (folder) CompactDestination.Folder(itemId, sourceName, this.label) else CompactDestination.Tracks(itemId, this.label), actions = takeIf { it.hasExtraActions() }?.copy(indent = 0), isSyncing = isSyncing, pendingSync = pendingSync)
}

private fun CompactSelectRowUiModel.rowLabel(sourceLabel: String?): String = when (kind) {
    // The source label, when given, prefixes the kind and the first character is upper-cased:
    // "local" gives "Local playlist", and null gives "Playlist".
    CompactSelectRowKind.Playlist -> "${listOfNotNull(sourceLabel, "playlist").joinToString(" ").replaceFirstChar { it.uppercase() }}"
    CompactSelectRowKind.Tag -> "${listOfNotNull(sourceLabel, "tag").joinToString(" ").replaceFirstChar { it.uppercase() }}"
    CompactSelectRowKind.Folder -> "Folder"
    CompactSelectRowKind.Filter -> "Saved filter"
}


private fun List<CompactSelectRowUiModel>.describeItemCount(sourceKind: SourceKind? = null): String? {
    // Only playlist and tag rows are counted; folders and filters are not.
    val count = count { it.kind == CompactSelectRowKind.Playlist || it.kind == CompactSelectRowKind.Tag }
    return formatCount(count, if (sourceKind == SourceKind.Files) "folder" else "playlist")
}
/**
 * Zero gives null so callers can omit the line. 1 gives "1 playlist" and 3 gives "3 playlists" by
 * appending "s".
 */
private fun formatCount(count: Int, noun: String): String? = when (count) { 0 -> null; 1 -> "1 $noun"; else -> "$count ${noun}s" }

/** What the compact library names the pages it builds. */
object CompactLibraryHost {
    /** The title of a source's own tracks page: "All tracks in Spotify". */
    fun allTracksTitle(sourceLabel: String): String = "All tracks in $sourceLabel"
}

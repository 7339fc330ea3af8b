/*
 * Supports the track library screen by locating a track's row in a list, building LibraryItem rows
 * and their keys from playlist tracks, scanning index ranges for selection, deciding what a remove
 * request should become, and turning a sidebar key into a scope change on TrackListViewModel.
 * handleSidebarSelection tests a key against exact keys and prefixes in a fixed order and stops at
 * the first that applies. For file-source child keys, resolveSourceFileName first reads the
 * sourceKey of the matching item in a Ready sidebar and otherwise looks the file source up in the
 * given sources. Apart from those view model calls, the functions keep no state of their own.
 */
package com.velnoro.app.ui.shell.library

import androidx.paging.ItemSnapshotList
import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.app.ui.screens.sources.parseFileSourceChildId
import com.velnoro.p3.domain.table.TablePresentation
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.screens.tracks.playlist.selectTracksForTag
import com.velnoro.p3.ui.screens.tracks.sidebar.childKeyForTag
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.app.ui.shell.sidebar.SidebarScopeResolver
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.app.ui.shell.sidebar.canAcceptTracks
import com.velnoro.p3.ui.tags.isLibraryTag

// ===============
// Helper functions
// ===============

internal fun indexOfTrack(
    items: List<LibraryItem?>,
    trackId: Long,
    preferMatch: ((LibraryItem) -> Boolean)?,
): Int {
    // Prefer an entry of the track that also satisfies preferMatch, else take its first entry.
    if (preferMatch != null) {
        // A track can sit at several indices. For example, if track 7 is at indices 2 and 5 and
        // preferMatch holds only for index 5, the result is 5; if preferMatch holds for neither,
        // the plain scan below returns 2, and -1 when the track is absent.
        val preferredIndex = items.indexOfFirst { it != null && it.track.id == trackId && preferMatch(it) }
        if (preferredIndex >= 0) return preferredIndex
    }
    return items.indexOfFirst { it?.track?.id == trackId }
}

internal fun keepIfIdMatches(
    current: PlayingListEntry?,
    playingId: Long?,
): PlayingListEntry? {
    // A null playingId keeps the current entry. For example, current.trackId 4 with playingId 9
    // gives null.
    if (current == null) return null
    if (playingId != null && playingId != current.trackId) return null
    return current
}

internal fun createTrackItem(
    ti: Track,
    scope: TrackVisibilityScope,
): LibraryItem {
    // The row key comes from buildPlaylistItemKey, and the drag item carries the source-side ids
    // and position so a drop can refer back to the playlist entry.
    return LibraryItem(
        track = ti.track,
        tablePresentation = TablePresentation(ti.track),
        rowKey = buildPlaylistItemKey(ti),
        orderRank = ti.orderRank,
        playlistDragItem =
            DragState.PlaylistItem(
                trackId = ti.track.id,
                trackIdAtSource = ti.playlistItem.trackIdAtSource,
                position = ti.playlistItem.position,
                playlistItemIdAtSource = ti.playlistItem.playlistItemIdAtSource,
            ),
        playlistRow = ti,
    )
}

internal fun buildPlaylistItemKey(ti: Track): String {
    val listKey = ti.list
    val item = ti.playlistItem
    // A null or blank source item id falls back to trackIdAtSource and position. For example, 42
    // at position 3 gives an item key of "42:3", so the whole key ends in ":42:3".
    val itemKey =
        item.playlistItemIdAtSource?.takeIf { it.isNotBlank() }
            ?: "${item.trackIdAtSource}:${item.position}"
    return "playlist:${listKey.type.name}:${listKey.id}:$itemKey"
}

// ===============
// Selection state logic (pure Kotlin)
// ===============

internal inline fun getItemOrCompute(
    items: ItemSnapshotList<LibraryItem>,
    index: Int,
    itemCount: Int,
    compute: (Int) -> LibraryItem?,
): LibraryItem? = getItemOrNull(items, index, itemCount) ?: if (index in 0 until itemCount) compute(index) else null

/**
 * Null slots in the snapshot count as not loaded, as do indices outside 0 until itemCount.
 */
internal fun isIndexLoaded(
    itemCount: Int,
    items: ItemSnapshotList<LibraryItem>,
    index: Int,
): Boolean = index in 0 until itemCount && items.getOrNull(index) != null

/**
 * The anchor is tried first, then the pivot, and each only when it lies in minIndex..maxIndex and
 * passes the predicate. For example, anchor 10 with range 0..5 is skipped. Only then does a linear
 * scan from minIndex run.
 */
internal fun findFirstMatchingIndex(
    selectionAnchor: Int?,
    selectionPivot: Int?,
    minIndex: Int,
    maxIndex: Int,
    predicate: (Int) -> Boolean,
): Int? {
    if (selectionAnchor != null && selectionAnchor in minIndex..maxIndex && predicate(selectionAnchor)) {
        return selectionAnchor
    }
    if (selectionPivot != null && selectionPivot in minIndex..maxIndex && predicate(selectionPivot)) {
        return selectionPivot
    }
    return findFirstIndexInRange(minIndex, maxIndex, predicate)
}

internal fun findFirstIndexInRange(
    minIndex: Int,
    maxIndex: Int,
    predicate: (Int) -> Boolean,
): Int? {
    // An empty range returns null without calling the predicate.
    if (minIndex > maxIndex) return null
    for (idx in minIndex..maxIndex) {
        if (predicate(idx)) return idx
    }
    return null
}

/**
 * Only library tags are kept. associateBy keeps the last tag when two tags share a child key.
 */
internal fun mapTagsByKey(lists: List<Tag>): Map<String, Tag> =
    lists
        .filter { it.isLibraryTag() }
        .associateBy { childKeyForTag(it) }

/**
 * A playlist tag takes precedence over the tag filter. The tag branch applies only to unordered
 * tags when allowTagRemoval is set, and every other case yields None.
 */
internal fun resolveTrackRemoval(
    playlistListTag: Tag?,
    selectedPlaylistKeys: Set<PlaylistItemKey>,
    allPlaylistItems: List<Track>,
    tagFilterTag: Tag?,
    selectedTagKeys: Set<Long>,
    allowTagRemoval: Boolean,
): LibraryPendingAction =
    when {
        playlistListTag != null -> {
            // On a read-only list, ReadOnlyList is reported only when something is selected, so an
            // empty selection stays None.
            if (!playlistListTag.capabilities.canRemoveTracks) {
                if (selectedPlaylistKeys.isNotEmpty()) {
                    LibraryPendingAction.ReadOnlyList
                } else {
                    LibraryPendingAction.None
                }
            } else if (selectedPlaylistKeys.isEmpty()) {
                LibraryPendingAction.None
            } else {
                val keysToRemove =
                    selectTracksForTag(
                        track = null,
                        keys = selectedPlaylistKeys,
                        tag = playlistListTag,
                        tracks = allPlaylistItems,
                    )
                // If fewer rows resolve than keys are selected, part of the selection is not
                // loaded. For example, 5 selected with 3 found gives SelectionNotFullyLoaded(3,
                // 5).
                if (keysToRemove.size < selectedPlaylistKeys.size) {
                    LibraryPendingAction.SelectionNotFullyLoaded(
                        loadedCount = keysToRemove.size,
                        selectedCount = selectedPlaylistKeys.size,
                        playlist = playlistListTag,
                    )
                } else if (keysToRemove.any { !it.isAvailable }) {
                    // If any selected row is unavailable, nothing is removed.
                    LibraryPendingAction.None
                } else {
                    LibraryPendingAction.RemoveFromActivePlaylist(
                        rows = keysToRemove,
                        playlist = playlistListTag,
                    )
                }
            }
        }

        // Ordered tags never match here, so they fall to the else branch and yield None.
        tagFilterTag != null && !tagFilterTag.capabilities.hasOrder && allowTagRemoval -> {
            if (!tagFilterTag.capabilities.canRemoveTracks) {
                if (selectedTagKeys.isNotEmpty()) {
                    LibraryPendingAction.ReadOnlyList
                } else {
                    LibraryPendingAction.None
                }
            } else if (selectedTagKeys.isEmpty()) {
                LibraryPendingAction.None
            } else {
                // The track ids follow the iteration order of the selected set.
                LibraryPendingAction.RemoveFromTag(
                    tag = tagFilterTag,
                    trackIds = selectedTagKeys.toList(),
                )
            }
        }

        else -> LibraryPendingAction.None
    }

/**
 * Returns true once a scope or key has been selected, and false when the key is unknown or its
 * target cannot be resolved. Exact keys must be checked before the generic "source:" prefix, or
 * "source:all" would reach that branch.
 */
internal fun handleSidebarSelection(
    key: String,
    sidebarState: SidebarState,
    trackListsByKey: Map<String, Tag>,
    sources: List<SourceInfo>,
    viewModel: TrackListViewModel,
    pinnedSelectionKeys: Set<String>,
): Boolean {
    when (key) {
        "source:all" -> {
            viewModel.selectScope(TrackScope.AllSources, key)
            return true
        }

        "source:files" -> {
            viewModel.selectScope(TrackScope.SourceScope("Files"), key)
            return true
        }
    }

    val linkedListId = SidebarScopeResolver.parseLinkedListKey(key)
    if (linkedListId != null) {
        // Sorting by lowercase name and then by tag key makes the choice deterministic. The first
        // tag that can accept tracks wins, otherwise the first in order.
        val linkedTags =
            trackListsByKey.values
                .filter { list -> list.linkGroupId == linkedListId.toString() }
                .sortedWith(
                    compareBy<Tag> { it.name.lowercase() }
                        .thenBy { TagKeys.keyOf(it) },
                )
        val targetTag =
            linkedTags.firstOrNull { list -> list.canAcceptTracks() }
                ?: linkedTags.firstOrNull()
        if (targetTag != null) {
            // Ordered tags open as a playlist. Unordered tags are shown as a source filtered to
            // that tag.
            if (targetTag.capabilities.hasOrder) {
                viewModel.selectScope(TrackScope.PlaylistScope(targetTag), key)
            } else {
                viewModel.selectScope(
                    TrackScope.SourceScope(
                        SourceKeys.keyOf(targetTag.source.source),
                        TagKeys.keyOf(targetTag),
                    ),
                    key,
                )
            }
            return true
        }
        // A linked key with no matching tag stops here and is not tried against the other key
        // forms.
        return false
    }

    when (key) {
        "capture:all" -> {
            // Only the key is passed, so the scope falls to selectScope's default.
            viewModel.selectScope(key = key)
            return true
        }

        "hidden:tracks" -> {
            viewModel.selectScope(TrackScope.HiddenTracks, key)
            return true
        }
    }

    if (key.startsWith("source-child:file-source:")) {
        // A file-source child whose name cannot be resolved is reported as not handled.
        val sourceFileName = resolveSourceFileName(sidebarState, key, sources) ?: return false
        viewModel.selectScope(TrackScope.SourceScope(sourceFileName, key), key)
        return true
    }

    if (key.startsWith("source-child:playlist:")) {
        val listKey = key.removePrefix("source-child:playlist:")
        val list = trackListsByKey[listKey] ?: return false
        viewModel.selectScope(TrackScope.PlaylistScope(list), key)
        return true
    }

    if (key.startsWith("source-child:tag:")) {
        val listKey = key.removePrefix("source-child:tag:")
        val list = trackListsByKey[listKey] ?: return false
        viewModel.selectScope(
            TrackScope.SourceScope(
                SourceKeys.keyOf(list.source.source),
                TagKeys.keyOf(list),
            ),
            key,
        )
        return true
    }

    if (key.startsWith("source-child:folder:")) {
        val payload = key.removePrefix("source-child:folder:")
        // The payload is split at its first colon. For example, "src:/a:b" gives sourceKey "src"
        // and folderPath "/a:b". Without a colon both parts are empty and the key is rejected.
        val sourceKey = payload.substringBefore(':', "")
        val folderPath = payload.substringAfter(':', "")
        if (sourceKey.isBlank() || folderPath.isBlank()) return false
        viewModel.selectFolder(sourceKey, folderPath, key)
        return true
    }

    if (key.startsWith("source:")) {
        // Any casing of "files" maps to "Files", matching the exact "source:files" case. An empty
        // suffix, as in "source:", selects all sources.
        val sourceKey = normalizeFilesLabel(key.removePrefix("source:"))
        val scope =
            if (sourceKey.isNullOrBlank()) {
                TrackScope.AllSources
            } else {
                TrackScope.SourceScope(sourceKey)
            }
        viewModel.selectScope(scope, key)
        return true
    }

    // Pinned keys are the last fallback, tried only after every known key form.
    if (pinnedSelectionKeys.contains(key)) {
        viewModel.selectKey(key, key)
        return true
    }

    return false
}

/**
 * Returns null for keys without the file-source child prefix, so callers can use it as a test too.
 */
internal fun resolveFileSourceChild(
    key: String,
    sidebarState: SidebarState,
    sources: List<SourceInfo>,
): String? {
    if (!key.startsWith("source-child:file-source:")) return null
    return resolveSourceFileName(sidebarState, key, sources)
}

private fun resolveSourceFileName(
    sidebarState: SidebarState,
    key: String,
    sources: List<SourceInfo>,
): String? {
    // Prefer the sidebar item's source key when available.
    findSidebarDetail(sidebarState, key)?.sourceKey
        ?.let { return it }

    // Fallback: look up the file source's type by the id parsed from the key.
    val fileSourceId =
        parseFileSourceChildId(key)
            ?: return null
    // The fallback considers only File sources whose id equals the id parsed from the key, and
    // maps that source's type through SourceKeys.keyOf. It gives null when none matches.
    val fileSource =
        sources
            .mapNotNull { it.source as? Source.File }
            .firstOrNull { it.id == fileSourceId }
    return fileSource?.type?.let(SourceKeys::keyOf)
}

private fun normalizeFilesLabel(key: String): String? {
    if (key.isBlank()) return null
    // The comparison ignores case, so "FILES" and "files" both become "Files"; other keys pass
    // through unchanged.
    return if (key.equals("files", ignoreCase = true)) {
        "Files"
    } else {
        key
    }
}

private fun findSidebarDetail(
    sidebarState: SidebarState,
    key: String,
): SidebarUiModel.SidebarItem.DropItem? {
    // Sidebar states other than Ready have no items to search. searchModel is scanned before
    // model, so an entry in the search results wins when both hold the key.
    val ready = sidebarState as? SidebarState.Ready ?: return null
    return sequenceOf(ready.searchModel, ready.model)
        .flatMap { flattenSidebarItems(it) }
        .filterIsInstance<SidebarUiModel.SidebarItem.DropItem>()
        .firstOrNull { it.key == key }
}

/**
 * Only the items listed directly in each section are yielded, section by section.
 */
private fun flattenSidebarItems(model: SidebarUiModel): Sequence<SidebarUiModel.SidebarItem> =
    model.sections
        .asSequence()
        .flatMap { it.asItemSequence() }

private fun SidebarUiModel.SidebarSection.asItemSequence(): Sequence<SidebarUiModel.SidebarItem> = items.asSequence()

/*
 * Builds the flat, depth-annotated row list for one library source's sidebar from its folders,
 * playlists and tags. Construction precomputes everything. Inactive folders are dropped, tag
 * categories that reach no tag are pruned, and lists under a hidden folder are regrouped at the
 * root. buildSidebarItems then walks down from the root, mixing folders and lists into one
 * name-sorted sequence, and descends only into folders whose source-qualified key is in
 * expandedFolderIds. Because property initializers run in declaration order, the fields that
 * isFolderVisible reads must stay above visibleFolders.
 */
package com.velnoro.p3.ui.screens.tracks.sidebar

import com.velnoro.p3.domain.core.DisplayNames
import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.LibraryFolderKind
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.tags.ListPresentationKind
import com.velnoro.p3.ui.tags.presentationKindWithHidden
import com.velnoro.p3.ui.tags.tagPresentationKind

internal class SidebarModelBuilder(
    private val sourceName: String,
    private val sourceType: SourceType?,
    private val expandedFolderIds: Set<String>,
    folders: List<LibraryFolder>,
    playlists: List<Tag>,
    tags: List<Tag>,
    private val includeRootListChildren: Boolean,
    private val isTrackDragging: Boolean,
    private val countLabels: Map<String, String>,
    private val showHiddenLists: Boolean,
    private val showGroupsAndNestedItems: Boolean,
) {
    /**
     * Grouped by the raw parent id, before any hiding, so visibility checks see every tag that
     * sits directly in a folder.
     */
    private val tagsByParentFolder = tags.groupBy { it.parentFolderIdAtSource }
    /**
     * Status is matched by its enum constant name, so renaming that constant would silently drop
     * every folder.
     */
    private val activeFolders = folders.filter { it.status.name == "Active" }
    private val folderIdsByParent = activeFolders.groupBy { it.parentFolderIdAtSource }.mapValues { it.value.map(LibraryFolder::idAtSource) }
    /**
     * Memo for isFolderVisible, filled while visibleFolders is being initialized.
     */
    private val visibilityCache = mutableMapOf<String, Boolean>()

    // Empty Tag Categories are hidden from the sidebar; only show categories
    // that actually hold a tag, resolved transitively so nested empties
    // collapse too.
    private val visibleFolders = activeFolders.filter { it.kind != LibraryFolderKind.TagCategory || isFolderVisible(it.idAtSource) }
    private val visibleFolderIds = visibleFolders.map { it.idAtSource }.toSet()

    /**
     * Position comes first, and the id breaks ties between equal positions and names, so the
     * grouping order is deterministic.
     */
    private val foldersByParent = visibleFolders
        .sortedWith(compareBy<LibraryFolder>(LibraryFolder::position, { it.name.lowercase() }, LibraryFolder::idAtSource))
        .groupBy { it.parentFolderIdAtSource }
    // Lists whose parent folder is hidden are grouped under the root instead,
    // so they don't render on an empty/hidden subtree.
    private val playlistsByFolder = playlists.groupBy { it.parentFolderIdAtSource?.takeIf { id -> id in visibleFolderIds } }
        .mapValues { (_, value) -> value.sortedWith(compareBy<Tag>({ it.name.lowercase() }, { TagKeys.sortKey(it) })) }
    /**
     * Same reparenting as playlistsByFolder: a hidden or missing parent maps to the null (root)
     * key.
     */
    private val tagsByFolder = tags.groupBy { it.parentFolderIdAtSource?.takeIf { id -> id in visibleFolderIds } }
        .mapValues { (_, value) -> value.sortedWith(compareBy<Tag>({ it.name.lowercase() }, { TagKeys.sortKey(it) })) }

    /**
     * Uses the unfiltered playlists and tags, so this stays true even when every folder is hidden.
     */
    val hasItems: Boolean = visibleFolders.isNotEmpty() || playlists.isNotEmpty() || tags.isNotEmpty()
    private val rootTags = sortedTagsFor(null)
    /**
     * Every playlist and tag regardless of folder, used when groups are off so nested lists show
     * flat at the root.
     */
    private val rootEntries = (playlists + tags).sortedWith(compareBy<Tag>({ it.name.lowercase() }, { presentationRank(it) }, { TagKeys.sortKey(it) }))

    /**
     * Starts at the root (null parent) with depth 1; nested rows get depth 2 and so on.
     */
    fun buildSidebarItems(): List<SidebarUiModel.SidebarItem> = appendItems(null, 1)

    private fun appendItems(parentId: String?, depth: Int): List<SidebarUiModel.SidebarItem> =
        buildList {
            // At the root, groups off means all lists flat; otherwise includeRootListChildren
            // false shows no root lists; below the root, only that folder's lists.
            val childTags = when {
                !showGroupsAndNestedItems && parentId == null -> rootEntries
                !includeRootListChildren && parentId == null -> emptyList()
                else -> sortedTagsFor(parentId)
            }
            // With groups off there are no folder rows, so no recursion happens and the sidebar is
            // a single level.
            val childFolders = if (showGroupsAndNestedItems) foldersByParent[parentId].orEmpty() else emptyList()
            mergeEntries(childFolders, childTags).forEach { entry ->
                when (entry) {
                    is SourceKey.FolderKey -> {
                        val folder = entry.folder
                        val childFolders = foldersByParent[folder.idAtSource].orEmpty()
                        val childTags = playlistsByFolder[folder.idAtSource].orEmpty()
                        val songTags = tagsByFolder[folder.idAtSource].orEmpty()
                        // Only direct children count; a folder whose lists were all reparented to
                        // the root reports no children.
                        val hasChildren = childFolders.isNotEmpty() || childTags.isNotEmpty() || songTags.isNotEmpty()
                        // Qualifying with sourceName keeps equal folder ids from different sources
                        // from sharing expansion state.
                        val expandKey = joinKey(sourceName, folder.idAtSource)
                        val expanded = expandKey in expandedFolderIds
                        add(SidebarUiModel.SidebarItem.ExpandableItem(
                            id = folderChildKey(sourceName, folder.idAtSource),
                            title = SidebarBuilder.folderLabel(folder),
                            countLabel = countLabels[folderChildKey(sourceName, folder.idAtSource)],
                            depth = depth,
                            sourceKey = sourceName,
                            sourceItemIdAtSource = folder.idAtSource,
                            sourceType = sourceType ?: folder.source.type,
                            hasChildren = hasChildren,
                            isExpanded = expanded,
                            dragInteraction = when {
                                // While dragging, folders with children act as containers and
                                // empty folders refuse the drop.
                                !isTrackDragging -> SidebarUiModel.DragInteraction.Normal
                                hasChildren -> SidebarUiModel.DragInteraction.ExpandableContainer
                                else -> SidebarUiModel.DragInteraction.Blocked
                            }
                        ))
                        // Descendants follow their folder directly, one level deeper; a collapsed
                        // folder adds none of them.
                        if (expanded) addAll(appendItems(folder.idAtSource, depth + 1))
                    }
                    is SourceKey.UserTagKey -> {
                        val tag = entry.tag
                        val presentationKind = tagPresentationKind(tag)
                        val acceptsTracks = SidebarBuilder.acceptsTracks(tag)
                        add(SidebarUiModel.SidebarItem.DropItem(
                            id = SidebarBuilder.tagDisplayName(tag),
                            title = DisplayNames.scopedName(tag.platformListKind, tag.name),
                            countLabel = countLabels[SidebarBuilder.tagDisplayName(tag)],
                            depth = depth,
                            sourceKey = sourceName,
                            presentationKind = presentationKind,
                            isDropTarget = isTrackDragging && acceptsTracks,
                            acceptsTracks = acceptsTracks,
                            dragInteraction = when {
                                // A list becomes a drop target only during a drag and only if it
                                // accepts tracks, matching isDropTarget above.
                                !isTrackDragging -> SidebarUiModel.DragInteraction.Normal
                                acceptsTracks -> SidebarUiModel.DragInteraction.DropTarget
                                else -> SidebarUiModel.DragInteraction.Blocked
                            },
                            isLinkedToVisibleList = tag.linkGroupId != null
                        ))
                    }
                }
            }
        }

    /**
     * Folders and lists share one ordering by lowercase label, so a folder named "b" sorts between
     * lists "a" and "c"; sortWeight then stableId break equal labels.
     */
    private fun mergeEntries(folders: List<LibraryFolder>, tags: List<Tag>): List<SourceKey> =
        (folders.map { SourceKey.FolderKey(it) } + tags.map { SourceKey.UserTagKey(it) }).sortedWith(
            compareBy<SourceKey>({ it.primaryLabel.lowercase() }, SourceKey::sortWeight, SourceKey::stableId)
        )

    private fun sortedTagsFor(parentId: String?): List<Tag> =
        (playlistsByFolder[parentId].orEmpty() + tagsByFolder[parentId].orEmpty())
            .sortedWith(compareBy<Tag>({ it.name.lowercase() }, { presentationRank(it) }, { TagKeys.sortKey(it) }))

    /**
     * Passing true lets hidden lists report Hidden, so for equal names a tag precedes a playlist,
     * which precedes a hidden list.
     */
    private fun presentationRank(tag: Tag): Int {
        return when (tag.presentationKindWithHidden(true)) {
            ListPresentationKind.Tag -> 0
            ListPresentationKind.Playlist -> 1
            ListPresentationKind.Hidden -> 2
            else -> 3
        }
    }

    // Transitive: a category is visible when it (directly or via any nested
    // sub-folder) contains at least one tag. Cycle-safe.
    private fun isFolderVisible(folderId: String): Boolean {
        visibilityCache[folderId]?.let { return it }
        // Seeding false before recursing means a folder reached again through its own descendants
        // reads false instead of recursing forever.
        visibilityCache[folderId] = false
        // Example: category C holds no tag but its active subfolder D holds one, so D is true and
        // therefore C is true.
        val visible = tagsByParentFolder[folderId].orEmpty().isNotEmpty() ||
            folderIdsByParent[folderId].orEmpty().any(::isFolderVisible)
        // Overwrites the provisional false, so later lookups get the resolved answer.
        visibilityCache[folderId] = visible
        return visible
    }

}

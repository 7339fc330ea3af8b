/*
 * Defines the closed set of actions for the compact select screen: each is either a payload-free
 * object or a data class naming the item, source, folder or query it targets, and data-class
 * equality makes two actions with the same arguments compare equal.
 */
package com.velnoro.ui.shell.compact.select

import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListRowKind

/**
 * Because the interface is sealed, a when over it can cover every case without an else branch, so
 * adding a member breaks exhaustive handlers until they are updated.
 */
sealed interface CompactSelectAction {
    data class OpenItem(val itemId: String) : CompactSelectAction
    data class ToggleSourceExpanded(val sourceName: String) : CompactSelectAction
    data class ToggleFolderExpanded(val folderKey: String) : CompactSelectAction
    /**
     * These data objects carry no arguments, so one shared instance serves every use.
     */
    data object OpenSyncResolve : CompactSelectAction
    data object OpenSettings : CompactSelectAction
    data object OpenHelpFeedback : CompactSelectAction
    data object AddSource : CompactSelectAction
    data object NewPlaylist : CompactSelectAction
    data class NewListIn(val sourceId: String) : CompactSelectAction
    data class ExploreSearchHandOff(val query: String) : CompactSelectAction
    data object DismissListActions : CompactSelectAction
    data class SyncList(val itemId: String) : CompactSelectAction
    data class CombineLists(val itemId: String) : CompactSelectAction
    data class DetachLists(val itemId: String) : CompactSelectAction
    data class DeleteList(val itemId: String) : CompactSelectAction
    /**
     * Carries the new name together with the target item id.
     */
    data class RenameList(val itemId: String, val name: String) : CompactSelectAction
    data class DuplicateFilter(val itemId: String) : CompactSelectAction
    data class TogglePin(val itemId: String) : CompactSelectAction
    /**
     * Pairs the item id with a SharedListRowKind value.
     */
    data class SharedListRow(val itemId: String, val kind: SharedListRowKind) : CompactSelectAction
    data class ShowDetails(val itemId: String, val select: Boolean) : CompactSelectAction
    data class OpenListActions(val itemId: String) : CompactSelectAction
}

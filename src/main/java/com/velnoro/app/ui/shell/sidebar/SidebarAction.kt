/*
 * Defines the sidebar's user intents as one sealed set of actions, so a `when` over SidebarAction
 * can cover every case without an else branch.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.shell.workspace.ShellWorkspace

sealed interface SidebarAction {
    data class SelectLibraryItem(val itemId: String) : SidebarAction
    data class ToggleSourceExpanded(val sourceName: String) : SidebarAction
    data class ToggleFolderExpanded(val folderKey: String) : SidebarAction
    data class OpenWorkspace(val workspace: ShellWorkspace) : SidebarAction
    /**
     * Parameterless actions are data objects: single instances with equality and a readable
     * toString.
     */
    data object OpenSettingsDialog : SidebarAction
    data object OpenAddSourceSettings : SidebarAction
    data object OpenAddFileSource : SidebarAction
    /**
     * The file source is named by a numeric id here, unlike the string keys the other actions
     * carry.
     */
    data class EditFileSource(val fileSourceId: Long) : SidebarAction
    data class OpenSourceSettings(val sourceName: String) : SidebarAction
    /**
     * The action only carries the requested name and applies no checks to it.
     */
    data class RenameFilter(val filterId: String, val name: String) : SidebarAction
    data class RenameList(val itemId: String, val name: String) : SidebarAction
    data class DuplicateFilter(val filterId: String) : SidebarAction
    data class DeleteFilter(val filterId: String) : SidebarAction
    data class SetFilterIcon(val filterId: String, val iconKey: String) : SidebarAction
    data class SyncItem(val itemId: String) : SidebarAction
}

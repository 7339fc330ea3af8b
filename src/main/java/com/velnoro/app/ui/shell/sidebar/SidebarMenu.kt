package com.velnoro.app.ui.shell.sidebar

/**
 * Which per-item context menu to show for a sidebar row.
 */
private sealed interface SidebarMenu {
    /** Context menu for an item in a list view; [variant] describes the list content. */
    data class ListMenu(val variant: SidebarListContent) : SidebarMenu

    /** Context menu for a source (app or file) row. */
    data class SourceMenu(
        val isFileSource: Boolean,
        val sourceName: String,
    ) : SidebarMenu
}

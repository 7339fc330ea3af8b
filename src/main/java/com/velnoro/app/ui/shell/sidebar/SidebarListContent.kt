package com.velnoro.app.ui.shell.sidebar

/**
 * What kind of list a sidebar item shows.
 */
sealed interface SidebarListContent {

    /** A list of app items of [itemType] with its [combinationScope]. */
    data class AppList(
        val itemType: SidebarListItemType,
        val combinationScope: SidebarListCombinationScope,
    ) : SidebarListContent

    /**
     * A list of files with a remove action.
     * [removeLabel] is the label of that action.
     */
    data class FileList(val removeLabel: String) : SidebarListContent
}

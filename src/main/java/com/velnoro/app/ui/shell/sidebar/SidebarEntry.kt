package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel

/**
 * One entry in the sidebar's list: either a [ListEntry] or a [TreeEntry].
 */
sealed interface SidebarEntry {
    val itemId: String

    /** An entry backed by a [ShellSidebarListItem]. */
    data class ListEntry(val item: ShellSidebarListItem) : SidebarEntry {
        /**
         * The id comes from the wrapped item, so two entries wrapping items with the same id
         * compare unequal yet report one id.
         */
        override val itemId: String get() = item.id

        companion object {
            /** Item type shared by every list entry. */
            @JvmField
            val ITEM_TYPE: Int = 0
        }
    }

    /** An entry backed by a sidebar tree item. */
    data class TreeEntry(val item: SidebarUiModel.SidebarItem) : SidebarEntry {
        override val itemId: String get() = item.id
    }
}

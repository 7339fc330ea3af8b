/*
 * Holds two callbacks: one takes a source id to combine lists, the other takes a list id, item
 * type and scope to detach.
 */
package com.velnoro.app.ui.shell.dialogs

import com.velnoro.app.ui.shell.sidebar.SidebarListCombinationScope
import com.velnoro.app.ui.shell.sidebar.SidebarListItemType

data class CombineDetachListsActions(
    val onCombineLists: (sourceId: String) -> Unit,
    val onDetachLists: (listId: String, type: SidebarListItemType, scope: SidebarListCombinationScope) -> Unit,
)

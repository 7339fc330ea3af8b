package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.ui.menus.tagmenu.TagMenuSelection

/**
 * The tracks to assign to a newly created list, together with the tag menu mode they came from.
 */
data class CreateListAssignmentContext(
    val trackIds: List<Long>,
    val fromMode: TagMenuSelection,
)

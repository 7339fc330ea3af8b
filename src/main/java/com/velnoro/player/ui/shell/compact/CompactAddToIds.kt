package com.velnoro.player.ui.shell.compact

import com.velnoro.player.ui.components.MembershipPopoverFilter

/**
 * Test-tag ids for the compact Add-To surface.
 */
object CompactAddToIds {
    /** The filter chip id for [filter]. */
    fun keyForFilter(filter: MembershipPopoverFilter): String =
        "compact-add-to-filter-${filter.name}"

    /** The row id for [listId]. */
    fun keyForItem(listId: String): String = "compact-add-to-item-$listId"
}

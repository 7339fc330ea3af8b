/*
 * Groups the compact shell's tab, sheet, selection, stack, settings, player, queue and
 * search-return flags into one immutable value that data-class equality compares field by field.
 */
package com.velnoro.player.ui.shell.compact

import com.velnoro.mobile.ui.shell.host.MobileShellTab

data class CompactBackContext(
    val selectedTab: MobileShellTab,
    val detailsSheetOpen: Boolean,
    val selectionModeActive: Boolean,
    /** Depth of the stack below the tab root. */
    val stackDepth: Int,
    val settingsPageOpen: Boolean,
    val playerOpen: Boolean,
    val queueOpen: Boolean,
    val returnsToOrigin: Boolean,
    val detailsSheetExpanded: Boolean,
    val searchReturnPending: Boolean,
)

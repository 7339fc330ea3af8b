package com.velnoro.p3.ui.shell.compact.contextmenu

import com.velnoro.player.ui.shell.compact.CompactPlatform

/**
 * What a long press on a compact row does: open its options sheet, its context menu, begin a selection with
 * it, or (while selecting) add it to the selection or take it out.
 */
enum class CompactLongPress { Sheet, Menu, BeginSelection, ToggleSelection }

object CompactLongPressResolver {
    /**
     * A row action of the page's own (overridden) opens the sheet; while the selection is open a long press
     * toggles the row; otherwise iOS opens the context menu and Android begins a selection.
     */
    fun resolve(platform: CompactPlatform, drawerOpen: Boolean, overridden: Boolean): CompactLongPress = when {
        overridden -> CompactLongPress.Sheet
        drawerOpen -> CompactLongPress.ToggleSelection
        platform == CompactPlatform.Ios -> CompactLongPress.Menu
        else -> CompactLongPress.BeginSelection
    }
}

package com.velnoro.player.ui.shell.compact

/** Shared stable test tags for the compact selection bar. */
object SelectionBarTestTags {
    /**
     * The tag is built from the item's name, so renaming an item changes its tag.
     */
    fun tagFor(item: SelectionBarItem): String = "compact-selection-bar-${item.name}"
}

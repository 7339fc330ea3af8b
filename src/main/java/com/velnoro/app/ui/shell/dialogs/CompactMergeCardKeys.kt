package com.velnoro.app.ui.shell.dialogs

/**
 * Key strings for the compact merge card.
 */
object CompactMergeCardKeys {
    /** The key of the card for the given list. */
    fun cardKey(listId: Long): String = "compact-merge-card-$listId"
}

package com.velnoro.player.ui.shell.compact

/**
 * A user action raised by the selection bar.
 *
 * - [ItemClicked] carries the tapped [SelectionBarItem]
 * - [SelectAll] requests selecting all items
 * - [Exit] requests exiting selection mode
 */
sealed interface SelectionBarAction {
    /**
     * Carries the tapped item so handlers need not look it up again.
     */
    data class ItemClicked(val item: SelectionBarItem) : SelectionBarAction
    /**
     * Data objects give singleton actions a readable toString and equality.
     */
    data object SelectAll : SelectionBarAction
    data object Exit : SelectionBarAction
}

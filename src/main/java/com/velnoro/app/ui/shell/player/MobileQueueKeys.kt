package com.velnoro.app.ui.shell.player

/** Keys for the rows of the mobile queue list. */
object MobileQueueKeys {
    /**
     * Keys depend only on position, so moving an item changes its key.
     */
    fun queueItemKey(i: Int): String = "mobile-queue-item-$i"
}

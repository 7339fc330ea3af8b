/*
 * Builds string keys for inbox rows, their menus and tabs.
 */
package com.velnoro.app.ui.shell.inbox

object InboxKeys {
    fun rowKey(id: String): String = "inbox:row:$id"
    fun menuKey(id: String): String = "inbox:row:$id:menu"
    fun tabKey(tab: InboxTab): String = "inbox:tab:${tab.name}"
}

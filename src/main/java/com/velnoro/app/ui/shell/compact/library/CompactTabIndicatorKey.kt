/*
 * Builds a tab's indicator key by prefixing its id.
 */
package com.velnoro.app.ui.shell.compact.library

internal object CompactTabIndicatorKey {
    /**
     * For example, id "home" gives "compact-tab-indicator:home".
     */
    fun forTab(id: String): String = "compact-tab-indicator:$id"
}

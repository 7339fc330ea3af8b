/*
 * Builds a string key from a row's name.
 */
package com.velnoro.app.ui.shell.compact.library

internal object CompactYouRowKey {
    /**
     * For example, a row named A gives "compact-you:row:A".
     */
    fun forRow(row: CompactYouRow): String = "compact-you:row:" + row.name
}

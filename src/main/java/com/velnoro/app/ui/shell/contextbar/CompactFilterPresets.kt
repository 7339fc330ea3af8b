/*
 * Builds preset keys by prefixing the given key with a fixed namespace, so "x" becomes
 * "compact-filter-preset-x".
 */
package com.velnoro.app.ui.shell.contextbar

object CompactFilterPresets {
    fun presetKey(key: String): String = "compact-filter-preset-$key"

}

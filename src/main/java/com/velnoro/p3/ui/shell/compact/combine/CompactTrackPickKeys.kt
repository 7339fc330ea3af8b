/*
 * Builds prefixed string keys for a track-pick row and its play control.
 */
package com.velnoro.p3.ui.shell.compact.combine

object CompactTrackPickKeys {
    fun rowKey(key: String): String = "ui-shell:compact-track-pick:row:$key"

    fun playKey(key: String): String = "ui-shell:compact-track-pick:play:$key"
}

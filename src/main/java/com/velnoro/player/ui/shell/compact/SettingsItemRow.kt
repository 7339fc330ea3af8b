/*
 * Builds string keys for track-details elements by prefixing the given id.
 */
package com.velnoro.player.ui.shell.compact

/** Stable test tags shared by compact track-details renderers. */
object SettingsItemRow {
    fun copyLinkKey(id: String): String = "compact-track-details-copy-link:$id"
    fun openOnKey(id: String): String = "compact-track-details-open-on:$id"
    /**
     * Unlike the other keys, this one joins the id with a hyphen, not a colon.
     */
    fun chipKey(id: String): String = "compact-track-details-chip-$id"
    fun playerSectionKey(id: String): String = "compact-track-details-player-section:$id"
}

/*
 * Builds the move-downloads confirmation text; only a count of exactly 1 reads "download", so 0
 * yields "Move your 0 downloads".
 */
package com.velnoro.app.ui.shell.settings

internal object MoveDownloadsMessage {
    fun buildMoveMessage(count: Int, destination: String): String {
        val noun = if (count == 1) "download" else "downloads"
        return "Move your $count $noun to $destination? Tangle moves only what it downloaded; " +
            "files other apps use stay where they are. Sync your folders afterwards, and they " +
            "keep their place in your lists."
    }
}

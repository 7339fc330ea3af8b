package com.velnoro.app.ui.shell.inbox

/** Stable lazy-list identity for details-sheet tracks, keyed by the track's ref. */
internal object InboxDetailsKeys {

    /**
     * Prefix keeps track keys distinct from other lazy-list keys; equal refs would collide.
     */
    fun trackKey(ref: String): String = "inbox:details:track:$ref"
}

package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.api.inbox.InboxHandle

/**
 * Everything the handle-claim UI reads: the claimed [host], the current [handle],
 * the signed-out flag and the text [draft].
 */
data class HandleSettingsState(
    val host: String? = null,
    val handle: InboxHandle? = null,
    val signedOut: Boolean = false,
    val draft: String = "",
    val error: String? = null,
    val saving: Boolean = false,
    /** Confirming whether to turn the shared handle off (free the username). */
    val confirmingOff: Boolean = false,
    val turningOff: Boolean = false,
) {
    /** The full handle being claimed, built from the draft and [host] (null until host loads). */
    val fullHandle: String?
        get() {
            // No host yet means no handle can be built, so nothing is shown rather than a partial
            // label.
            val h = host ?: return null
            // Normalises the draft so "  @Alice " and "alice" give the same handle: trims spaces,
            // drops one leading @, lowercases.
            val name = draft.trim().removePrefix("@").lowercase()
            return InboxStrings.handleLabel(name, h)
        }
}

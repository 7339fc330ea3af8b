package com.velnoro.app.ui.shell.inbox

/**
 * Snapshot of the Inbox-owned player's state.
 */
data class InboxPlayback(
    /** Track currently loaded into the Inbox player, or null when none. */
    private val trackId: Long? = null,
    val isOpen: Boolean = false,
    val isPlaying: Boolean = false,
    val isLoading: Boolean = false,
) {
    /** True when the player is open with the track for [id] loaded, regardless of play state. */
    fun matches(id: String): Boolean =
        isOpen && trackId == InboxEntryMapper.stableId(id)
}

package com.velnoro.player.ui.components

import com.velnoro.p3.domain.core.Track2

/**
 * Manual search state, tagged with the track it was run for, so a caller can
 * check which track a given state belongs to.
 */
data class TrackSearchResults(
    val owner: TrackSearchOwner?,
    val state: SearchState,
) {
    /** The state if it belongs to [track], otherwise [SearchState.Idle]. */
    fun stateFor(track: Track2?): SearchState =
        if (track != null && owner == buildEntry(track)) state else SearchState.Idle

    /**
     * Has no owner, so stateFor on it always gives Idle.
     */
    companion object {
        /** Results that belong to no track. */
        val EMPTY = TrackSearchResults(owner = null, state = SearchState.Idle)
    }
}

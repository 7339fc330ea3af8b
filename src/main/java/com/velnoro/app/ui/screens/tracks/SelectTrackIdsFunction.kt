/*
 * Wraps the view model's selectTrackIds call as a function value taking a set of ids.
 */
package com.velnoro.app.ui.screens.tracks

internal class SelectTrackIdsFunction(
    private val receiver: TrackListViewModel,
) : (Set<Long>) -> Unit {
    override fun invoke(p1: Set<Long>) {
        receiver.selectTrackIds(p1)
    }
}

/*
 * Function object that passes each sort state to the tracks screen view model's onSortChange.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.sort.SortState
import com.velnoro.app.ui.screens.tracks.TracksScreenViewModel

private class TracksSortChangeRef(
    private val receiver: TracksScreenViewModel,
) : (SortState) -> Unit {
    override fun invoke(p1: SortState) = receiver.onSortChange(p1)
}

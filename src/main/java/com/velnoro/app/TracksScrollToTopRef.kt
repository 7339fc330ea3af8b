/*
 * Function object that forwards each call to the track list view model's requestScrollToTop().
 */
package com.velnoro.app

import com.velnoro.app.ui.screens.tracks.TrackListViewModel

class TracksScrollToTopRef(private val receiver: TrackListViewModel) : () -> Unit {
    override fun invoke() {
        receiver.requestScrollToTop()
    }
}

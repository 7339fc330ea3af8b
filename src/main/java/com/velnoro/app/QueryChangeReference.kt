/*
 * Forwards each query String to onQueryChange on the held TrackListViewModel.
 */
package com.velnoro.app

import com.velnoro.app.ui.screens.tracks.TrackListViewModel

private class QueryChangeReference(
    private val ext: TrackListViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) = ext.onQueryChange(p1)
}

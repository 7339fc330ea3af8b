/*
 * Produces the label text for the captured selected ids and track by delegating to the view
 * model's suspend buildSelectedLabel call.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.TrackItem
import com.velnoro.app.ui.screens.tracks.TracksScreenViewModel

internal class SelectedTracksLabelLoader(
    private val viewModel: TracksScreenViewModel,
    private val selectedIds: Set<Long>,
    private val trackItem: TrackItem,
) : suspend () -> String {

    override suspend fun invoke() =
        viewModel.buildSelectedLabel(
            selectedIds = selectedIds,
            track = trackItem,
        )
}

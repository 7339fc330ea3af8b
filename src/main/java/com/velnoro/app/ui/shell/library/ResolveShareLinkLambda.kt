/*
 * Returns the copy text already captured in the menu state. If there is none, it asks the view
 * model for a link to the selection.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.app.ui.screens.tracks.TrackListViewModel

internal class ResolveShareLinkLambda(
    private val state: LibraryRowContextMenuState,
    private val viewModel: TrackListViewModel,
) : suspend () -> String {
    override suspend fun invoke(): String {
        val capturedCopyText = state.captureCopyText
        if (capturedCopyText != null) return capturedCopyText
        val selectedTrackIds = state.selectedTrackIds
        // Throws IllegalArgumentException when there is no captured text and no primary track.
        val primaryTrack = requireNotNull(state.primaryTrack)
        return viewModel.resolveSelectionLink(selectedTrackIds, primaryTrack)
    }
}

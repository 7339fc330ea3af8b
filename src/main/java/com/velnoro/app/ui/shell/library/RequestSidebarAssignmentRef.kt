package com.velnoro.app.ui.shell.library

import com.velnoro.app.ui.screens.tracks.TracksScreenViewModel

/**
 * Function object that passes a sidebar assignment request, with the selected ids and their
 * labels, to requestSidebarTrackAssignment and returns its result.
 */
internal class RequestSidebarAssignmentRef(
    private val controller: LibraryTrackAssignmentController,
    private val viewModel: TracksScreenViewModel,
) : Function3<String, List<Long>, Map<Long, String>, Boolean> {

    override fun invoke(
        p1: String,
        p2: List<Long>,
        p3: Map<Long, String>,
    ) =
        requestSidebarTrackAssignment(
            controller = controller,
            viewModel = viewModel,
            p1 = p1,
            selectedIds = p2,
            labels = p3,
        )
}

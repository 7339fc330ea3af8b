package com.velnoro.app.ui.shell.library

import com.velnoro.app.ui.screens.tracks.TracksScreenViewModel
import com.velnoro.app.ui.shell.dialogs.findTag

/**
 * Function object that passes a sidebar assignment request, with the selected ids and their
 * labels, to requestSidebarTrackAssignment and returns its result.
 */
internal class RequestSidebarAssignmentRef(
    private val controller: LibraryTagViewModel,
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

/**
 * Tracks dropped on the sidebar's list whose row key is [p1]: [controller] adds [selectedIds] to that
 * list of [viewModel]'s library, with [labels] their titles. False when no list has that key.
 */
internal fun requestSidebarTrackAssignment(
    controller: LibraryTagViewModel,
    viewModel: TracksScreenViewModel,
    p1: String,
    selectedIds: List<Long>,
    labels: Map<Long, String>,
): Boolean {
    val list = findTag(p1, viewModel.tagListState.value.allTags) ?: return false
    controller.addTracksToPlaylist(list, selectedIds, labels)
    return true
}

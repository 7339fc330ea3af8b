/*
 * Fills the state that a library row's context menu reads, as a suspend action run with a
 * coroutine scope. Invoking it builds a LibraryRowContextMenuState from the captured position,
 * selection, primary track, link, tag and rows, then writes it into menuState. Two of its fields
 * come from view model calls, so menuState is written only after both return.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.TrackItem
import com.velnoro.p3.domain.core.TrackLink
import com.velnoro.app.ui.screens.tracks.TracksScreenViewModel
import kotlinx.coroutines.CoroutineScope

internal class LibraryTracksLoader(
    private val trackLink: TrackLink?,
    private val trackItem: TrackItem,
    private val selectedIds: Set<Long>,
    private val viewModel: TracksScreenViewModel,
    private val offset: IntOffset,
    private val tag: Tag?,
    private val tracks: List<Track>,
    private val menuState: MutableState<LibraryRowContextMenuState?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With a trackLink, occurrences are counted for the primary track's id alone; without one,
        // for the whole selection. For example, selectedIds {3, 7, 9} is passed as is only when
        // trackLink is null, and becomes {trackItem.id} otherwise.
        menuState.value = LibraryRowContextMenuState(
            positionInWindow = offset,
            selectedTrackIds = selectedIds,
            primaryTrack = trackItem,
            focusedInstanceGroup = trackLink,
            currentList = tag,
            selectedPlaylistRows = tracks,
            selectedOccurrenceCount = viewModel.loadTrackOccurrences(
                track = trackItem,
                trackLink = trackLink,
                selectedIds = if (trackLink != null) setOf(trackItem.id) else selectedIds,
            ),
            libraryVisibilityActions = viewModel.availableActions(trackItem),
        )
    }
}

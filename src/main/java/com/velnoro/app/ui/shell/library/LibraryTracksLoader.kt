package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.TrackItem
import com.velnoro.p3.domain.core.TrackLink
import com.velnoro.app.ui.screens.tracks.TracksScreenViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Suspending block that loads the occurrences of a track and then publishes a context menu state
 * for the row; the menu is set only after the load returns.
 */
internal class LibraryTracksLoader(
    private val trackLink: TrackLink?,
    private val trackItem: TrackItem,
    private val selectedIds: Set<Long>,
    private val viewModel: TracksScreenViewModel,
    private val offset: IntOffset,
    private val tag: Tag,
    private val tracks: List<Track>,
    private val countRef: Ref.IntRef,
    private val menuState: MutableState<LibraryRowContextMenuState?>,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The count is read from countRef when the block runs, not when it was built.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        setCreateRequest(
            menuState,
            LibraryRowContextMenuState(
                offset = offset,
                selectedIds = selectedIds,
                track = trackItem,
                trackLink = trackLink,
                tag = tag,
                tracks = tracks,
                allTracksCount = countRef.element,
                trackOccurrences = viewModel.loadTrackOccurrences(
                    track = trackItem,
                    trackLink = trackLink,
                    selectedIds = if (trackLink != null) setOf(trackItem.id) else selectedIds,
                ),
            ),
        )
}

package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.Track2
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the library's data source, callbacks, view models and coroutine scope together;
 * libraryItems is a function, so each call reads the current list rather than a snapshot.
 */
class LibraryController(
    val libraryItems: () -> List<LibraryItem>,
    val onMembershipChanged: (LibraryMembershipKind, Set<Long>, Track2) -> Unit,
    val onSelectionChanged: (Set<Long>) -> Unit,
    val onTrackAction: (Set<Long>, Track2) -> Unit,
    val onTagAction: (Tag, List<Track>, Int, List<Long>) -> Unit,
    val trackListViewModel: TrackListViewModel,
    val playlistViewModel: PlaylistViewModel,
    val scope: CoroutineScope
)

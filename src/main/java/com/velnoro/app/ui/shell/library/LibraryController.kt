package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.Track2
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the library's data source, callbacks, view models and coroutine scope together;
 * rows is a function, so each call reads the current list rather than a snapshot.
 */
class LibraryController(
    val rows: () -> List<LibraryItem>,
    val onMembershipRequested: (LibraryMembershipKind, Set<Long>, Track2) -> Unit,
    val onMergeTracks: (Set<Long>) -> Unit,
    val onCopyArtistAndTrack: (Set<Long>, Track2) -> Unit,
    val onRemoveFromPlaylist: (Tag, List<Track>, Int, List<Long>) -> Unit,
    val trackListViewModel: TrackListViewModel,
    val playlistViewModel: PlaylistViewModel,
    val scope: CoroutineScope
)

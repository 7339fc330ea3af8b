package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Rect
import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.PlaylistRow
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.undo.UndoController
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistViewModel
import com.velnoro.playback.ui.screens.tracks.table.LibraryPlaybackSnapshot
import kotlinx.coroutines.CoroutineScope

/**
 * All inputs required for keyboard shortcuts on the library table.
 */
data class LibraryTableKeyboardContext(
    val playlistScope: Boolean,
    val activePlaylist: Tag?,
    val currentTag: Tag?,
    val isTagOnlyScope: Boolean,
    val selectionTrackIds: Set<Long>,
    val selectionOccurrenceKeys: Set<PlaylistItemKey>,
    val keyboardCursorIndex: Int?,
    val lastSelectedIndex: Int?,
    val snapshotTrackIds: List<Long>,
    val snapshotPlaylistKeys: List<PlaylistItemKey>,
    val trackAtIndex: (Int) -> LibraryItem?,
    val visiblePlaylistRows: List<Track>,
    val itemCount: Int,
    val leadingItemCount: Int,
    val isTrackLoadedAt: (Int) -> Boolean,
    val listState: LazyListState,
    val headerBounds: Rect?,
    val playbackSnapshot: LibraryPlaybackSnapshot,
    val tracksScreenViewModel: TrackListViewModel,
    val playlistViewModel: PlaylistViewModel,
    val feedbackStore: FeedbackSink,
    val undoController: UndoController,
    val coroutineScope: CoroutineScope,
    val scrollCoordinator: LibraryScrollSync,
    val onPendingScroll: (PendingKeyboardScroll?) -> Unit,
    val togglePlayback: () -> Unit,
    val playSelected: (Track?) -> Unit,
    val focusSearch: () -> Unit,
    val openInspector: () -> Unit,
    val selectedTrackForPlayback: Track?,
    val removeFromTag: (Tag, List<Long>) -> Unit
)

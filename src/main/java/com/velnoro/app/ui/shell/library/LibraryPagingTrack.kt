package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Immutable
import com.velnoro.p3.domain.core.LibraryTrack
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.table.TablePresentation
import com.velnoro.playlist.ui.dnd.DragState

/**
 * rowKey defaults to the track id, so two rows for one track need distinct keys passed in, such as
 * playlist entries.
 */
@Immutable
data class LibraryPagingTrack(
    val track: LibraryTrack,
    val tablePresentation: TablePresentation,
    val rowKey: String = track.id.toString(),
    val orderRank: Int? = null,
    val playlistDragItem: DragState.PlaylistItem? = null,
    val playlistRow: Track? = null,
)

/** The library list's row; the paging code and the row lookups name it LibraryItem. */
typealias LibraryItem = LibraryPagingTrack

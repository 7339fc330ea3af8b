package com.velnoro.app.ui.shell.library

import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackLink
import com.velnoro.p3.domain.library.LibraryAction

/**
 * Snapshot of what the library row context menu acts on, taken when the menu opens.
 */
internal data class LibraryRowContextMenuState(
    val positionInWindow: IntOffset,
    val selectedTrackIds: Set<Long> = emptySet(),
    val primaryTrack: Track2? = null,
    val focusedInstanceGroup: TrackLink? = null,
    val currentList: Tag? = null,
    val selectedPlaylistRows: List<Track> = emptyList(),
    val selectedOccurrenceCount: Int = 0,
    val libraryVisibilityActions: List<LibraryAction> = emptyList(),
    val captureCopyText: String? = null,
    val captureSharedLinkText: String? = null,
    val captureSelectionCount: Int = 1,
    val captureShowInLibrary: Boolean = false,
    val capturePostIds: List<String> = emptyList(),
)

package com.velnoro.app.ui.shell.library

import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.domain.core.LibraryTrack
import com.velnoro.p3.ui.menus.tagmenu.TagMenuSelection

/**
 * Holds a snapshot of tracks, not live state; a new instance is needed to reflect changes.
 */
internal data class LibraryMembershipPopoverState(
    val kind: LibraryMembershipKind,
    val positionInWindow: IntOffset,
    val mode: TagMenuSelection,
    val activeTracks: List<LibraryTrack>,
    /** When true, the popover is centered rather than placed at [positionInWindow]. */
    val centered: Boolean = false,
)

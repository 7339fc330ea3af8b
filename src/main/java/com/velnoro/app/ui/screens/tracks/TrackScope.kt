package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Tag

/**
 * Identification for which source(s) are currently selected in the Tracks viewer.
 */
sealed interface TrackScope {
    /** Viewing tracks from all configured sources. */
    object AllSources : TrackScope
    /** Viewing tracks from a specific source, optionally narrowed to a child of it. */
    data class SourceScope(
        val sourceName: String,
        val childKey: String? = null,
    ) : TrackScope
    /** Viewing tracks filtered by a specific tag. */
    data class PlaylistScope(val tag: Tag) : TrackScope
    /** Viewing hidden tracks. */
    object HiddenTracks : TrackScope
    /** Viewing captured tracks, optionally filtered by provider. */
    data class CapturedScope(val provider: String? = null) : TrackScope
}

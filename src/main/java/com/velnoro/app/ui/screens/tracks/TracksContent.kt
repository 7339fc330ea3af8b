package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Tag

/**
 * What content the Tracks viewer renders below the table header.
 */
sealed interface TracksContent {
    /**
     * Default content of a fresh ScopeViewState, used when there is nothing to show below the
     * header.
     */
    object EmptyContent : TracksContent

    /** Showing tracks that carry a specific tag. */
    data class Playlist(val tag: Tag) : TracksContent
}

/*
 * Keeps the chosen playlist in a state flow for observers and logs an analytics event each time a
 * playlist is selected. Clearing resets the selection to null without logging anything.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the currently-selected playlist tag for the playlists section.
 */
class PlaylistSelectionHolder(
    val playlistsBySource: StateFlow<Map<Source, List<Tag>>>,
    private val analytics: AnalyticsTracker,
) {
    private val _selectedTag = MutableStateFlow<Tag?>(null)
    val selectedTag: StateFlow<Tag?> = _selectedTag.asStateFlow()

    fun selectPlaylist(tag: Tag) {
        _selectedTag.value = tag
        // The event fires on every call, including reselecting the same tag, because nothing here
        // compares the tag with the current value.
        analytics.track(
            "playlist.view_opened",
            mapOf(
                "source" to tag.source.source.type.name,
                "playlist_id" to TagKeys.playlistIdOf(tag),
                "is_linked" to (tag.linkGroupId != null),
            ),
        )
    }
    fun clearSelection() { _selectedTag.value = null }
}

package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackLink
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.app.ui.screens.sources.FileSourceEditHost
import com.velnoro.app.ui.screens.tracks.TrackScope

/**
 * "Files" matches every file source regardless of its key; any other name is compared against the
 * source key.
 */
private fun matchesSourceFilter(source: Source, sourceName: String): Boolean = if (sourceName == "Files") {
    source is Source.File
} else {
    SourceKeys.keyOf(source) == sourceName
}

/**
 * Returns true when the track should be filtered out of the scope, so every branch negates
 * membership.
 */
fun matchesFilter(track: Track2, scope: TrackScope, link: TrackLink? = null): Boolean = when (scope) {
    is TrackScope.SourceScope -> {
        val scopedSources = link?.scopedSources ?: track.sources
        // A child key that parses to a file source id narrows the match to that one source and
        // ignores sourceName.
        val childFileId = scope.childKey?.let(FileSourceEditHost::parseFileSourceChildId)
        scopedSources.none { trackSource ->
            if (childFileId != null) {
                trackSource.source.id == childFileId
            } else {
                matchesSourceFilter(trackSource.source, scope.sourceName)
            }
        }
    }
    is TrackScope.PlaylistScope -> !isInPlaylistSource(
        track,
        scope.tag.source.source,
        scope.tag.id,
        link,
    )
    TrackScope.AllSources, TrackScope.HiddenTracks -> false
    is TrackScope.CapturedScope -> false
}

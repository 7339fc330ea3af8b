/*
 * Chooses the track scope by priority: a captured scope comes first, then an active filter gives
 * HiddenTracks, then a playlist tag, then a source key, and otherwise AllSources.
 * currentSourceName is used only together with a source key.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Tag

class UiStateResolver {
    suspend fun resolve(
        currentSourceKey: String?,
        currentSourceName: String?,
        currentPlaylistTag: Tag?,
        capturedScope: TrackScope.CapturedScope?,
        hasActiveFilter: Boolean
    ): TrackScope = when {
        capturedScope != null -> capturedScope
        hasActiveFilter -> TrackScope.HiddenTracks
        currentPlaylistTag != null -> TrackScope.PlaylistScope(currentPlaylistTag)
        currentSourceKey != null -> TrackScope.SourceScope(currentSourceKey, currentSourceName)
        else -> TrackScope.AllSources
    }
}

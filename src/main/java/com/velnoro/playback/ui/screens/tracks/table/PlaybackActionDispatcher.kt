/*
 * Routes a row's play action: an absent or different current track starts playback, while the same
 * track toggles it.
 */
package com.velnoro.playback.ui.screens.tracks.table

internal fun dispatchPlaybackAction(
    trackId: Long,
    snapshot: TrackPlaybackButtonSnapshot,
    onStartPlayback: () -> Unit,
    onTogglePlayback: () -> Unit,
) {
    when (snapshot.currentTrackId) {
        null -> onStartPlayback()
        // When the row's track is current but cannot toggle in place, neither callback is called.
        trackId -> if (snapshot.canToggleInPlace) {
            onTogglePlayback()
        }
        else -> onStartPlayback()
    }
}

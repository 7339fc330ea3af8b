/*
 * Sends seek and play/pause to the remote bridge, falling back to the local callbacks.
 */
package com.velnoro.app.ui.shell.player

import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackController

class PlayerSeekController(
    private val remoteBridge: RemotePlaybackController,
    private val onTogglePlayPause: () -> Unit,
    private val onSeekToMillis: (Long) -> Unit,
) {
    fun seekTo(
        state: MobilePlayerUiState,
        fraction: Float,
    ) {
        val duration = state.durationMillis
        // The target is fraction times duration, e.g. 0.25 of 200000 ms is 50000 ms; the local
        // path also needs a positive duration.
        if (remoteBridge.hasSession() && state.canSeek) {
            remoteBridge.seekTo((fraction * duration).toLong())
        } else if (state.canSeek && duration > 0L) {
            onSeekToMillis((fraction * duration).toLong())
        }
    }

    fun onPlayPause() {
        val handled = remoteBridge.togglePlaying()
        // The local toggle runs only when the remote bridge reports the toggle unhandled.
        if (!handled) onTogglePlayPause()
    }
}

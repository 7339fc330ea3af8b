package com.velnoro.app.ui.shell.player

import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackController

class PlayerSeekController(
    private val remoteController: RemotePlaybackController,
    private val onDisconnected: () -> Unit,
    private val onSeek: (Long) -> Unit,
) {
    fun seekToFraction(
        state: MobilePlayerUiState,
        fraction: Float,
    ) {
        val duration = state.durationMillis
        // With a remote session the seek goes to the remote controller even when duration is zero,
        // which sends position 0.
        if (remoteController.hasSession && state.canSeek) {
            remoteController.seekTo((fraction * duration).toLong())
        } else if (state.canSeek && duration > 0L) {
            onSeek((fraction * duration).toLong())
        }
    }

    fun handleNotConnected() {
        // togglePlaying returning false means no remote session took the action, so the
        // disconnected callback runs instead.
        val handled = remoteController.togglePlaying()
        if (!handled) onDisconnected()
    }
}

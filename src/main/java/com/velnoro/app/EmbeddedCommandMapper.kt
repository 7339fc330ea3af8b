/*
 * Picks the command a host sends to the embedded player: Pause while playing, buffering or
 * loading, Resume when paused.
 */
package com.velnoro.app

import com.velnoro.player.ui.components.EmbeddedPlaybackCommand
import com.velnoro.player.ui.components.EmbeddedPlaybackState

fun commandFor(isHost: Boolean, state: EmbeddedPlaybackState): EmbeddedPlaybackCommand? = when {
    // Non-hosts get no command, and any other state also yields null.
    !isHost -> null
    state == EmbeddedPlaybackState.Playing ||
        state == EmbeddedPlaybackState.Buffering ||
        state == EmbeddedPlaybackState.Loading -> EmbeddedPlaybackCommand.Pause
    state == EmbeddedPlaybackState.Paused -> EmbeddedPlaybackCommand.Resume
    else -> null
}

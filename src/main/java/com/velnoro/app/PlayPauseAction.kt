/*
 * A callback that toggles playback through the player view model's play/pause handler.
 */
package com.velnoro.app

class PlayPauseAction(
    private val viewModel: PlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onPlayPause()
    }
}

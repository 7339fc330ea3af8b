/*
 * Forwards a no-argument callback to the player view model's play/pause toggle.
 */
package com.velnoro.app

class PlayPauseFromShellAction(
    private val viewModel: PlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onPlayPause()
    }
}

/*
 * Forwards a seek position to the player view model's seek handler.
 */
package com.velnoro.app

class SeekAction(
    private val viewModel: PlayerViewModel,
) : (Long) -> Unit {
    override fun invoke(position: Long) {
        viewModel.onSeek(position)
    }
}

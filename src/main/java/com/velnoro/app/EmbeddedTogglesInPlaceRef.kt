/*
 * Binds one player view model so the in-place toggles flag can be passed as a Boolean callback.
 */
package com.velnoro.app

internal class EmbeddedTogglesInPlaceRef(
    private val player: PlayerViewModel,
) : (Boolean) -> Unit {
    override fun invoke(inPlace: Boolean) {
        player.onEmbeddedTogglesInPlaceChanged(inPlace)
    }
}

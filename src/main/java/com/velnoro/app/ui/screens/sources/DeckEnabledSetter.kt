/*
 * Adapts a deck into a Boolean callback that forwards each value to setEnabled.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.platform.rekordbox.Deck

private class DeckEnabledSetter(private val deck: Deck) : (Boolean) -> Unit {
    override operator fun invoke(arg: Boolean) = deck.setEnabled(arg)
}

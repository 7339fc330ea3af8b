/*
 * Wraps the view model's clear-selection call as a no-argument function value.
 */
package com.velnoro.app.ui.screens.tracks

internal class ClearSelectionFunction(
    private val receiver: TrackListViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.onClearSelection()
    }
}

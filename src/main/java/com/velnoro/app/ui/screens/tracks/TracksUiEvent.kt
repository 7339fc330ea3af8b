package com.velnoro.app.ui.screens.tracks

/**
 * One-off commands for the tracks screen, separate from its state.
 */
sealed interface TracksUiEvent {
    /** Scroll to the very top of the list. */
    data object ScrollToTop : TracksUiEvent
}

package com.velnoro.app.ui.screens.tracks

/** Takes the latest state once it is ready, otherwise keeps the previous one. */
internal class PreferredStateLambda {
    /**
     * Keeps the screen on the last ready state instead of flashing an unready one.
     */
    suspend operator fun invoke(previous: ScopeViewState, latest: ScopeViewState): ScopeViewState {
        return if (latest.isReady) latest else previous
    }
}

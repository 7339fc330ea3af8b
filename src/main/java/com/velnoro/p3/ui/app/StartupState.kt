package com.velnoro.p3.ui.app

/**
 * App-level startup state the shell reacts to: what to show at app launch.
 */
sealed interface StartupState {
    /**
     * Also the holder's initial value before any onboarding state arrives.
     */
    data object Loading : StartupState
    data object Onboarding : StartupState
    data object Main : StartupState
}

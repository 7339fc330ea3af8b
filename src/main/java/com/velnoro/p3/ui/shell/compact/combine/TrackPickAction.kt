package com.velnoro.p3.ui.shell.compact.combine

/**
 * Intents from the track picker. Pick and TogglePlay name the row by its key.
 */
sealed interface TrackPickAction {
    data class QueryChange(val query: String) : TrackPickAction
    data class Pick(val key: String) : TrackPickAction
    data class TogglePlay(val key: String) : TrackPickAction
    data object Dismiss : TrackPickAction
}

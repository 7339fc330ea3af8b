/*
 * Closed set of track-pick actions: query changes carry text, pick and play toggles a key, dismiss
 * nothing.
 */
package com.velnoro.p3.ui.shell.compact.combine

sealed interface TrackPickAction {
    data class QueryChangeAction(val query: String) : TrackPickAction
    data class PickAction(val key: String) : TrackPickAction
    data class TogglePlayAction(val key: String) : TrackPickAction
    data object DismissAction : TrackPickAction
}

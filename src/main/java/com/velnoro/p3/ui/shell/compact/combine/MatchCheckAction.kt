/*
 * Closed set of match-check actions: play toggles, use-rejected and buy carry a track key, button
 * presses carry a kind, dismiss carries nothing.
 */
package com.velnoro.p3.ui.shell.compact.combine

sealed interface MatchCheckAction {
    data class TogglePlayAction(val trackKey: String) : MatchCheckAction
    data class UseRejectedAction(val trackKey: String) : MatchCheckAction
    data class BuyAction(val trackKey: String) : MatchCheckAction
    data class ButtonAction(val kind: MatchCheckActionKind) : MatchCheckAction
    data object DismissAction : MatchCheckAction
}

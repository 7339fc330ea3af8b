package com.velnoro.p3.ui.shell.compact.combine

/**
 * User intents from the match-check sheet. Per-track actions carry the key of the track they
 * target.
 */
sealed interface MatchCheckAction {
    data class TogglePlay(val trackKey: String) : MatchCheckAction
    data class UseRejected(val trackKey: String) : MatchCheckAction
    data class Buy(val trackKey: String) : MatchCheckAction
    data class Button(val kind: MatchCheckActionKind) : MatchCheckAction
    data object Dismiss : MatchCheckAction
}

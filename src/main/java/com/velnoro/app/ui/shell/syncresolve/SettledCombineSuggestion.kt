package com.velnoro.app.ui.shell.syncresolve

/**
 * A combine suggestion that has already been decided. [index] is the suggestion's position,
 * [outcome] is what decided it, [seenRemoved] and [undone] track its later state.
 */
data class SettledCombineSuggestion(
    val suggestion: CombineSuggestionModel,
    val originalIndex: Int,
    val outcome: SyncResolveOutcome,
    val seenRemoved: Boolean = false,
    val undone: Boolean = false,
)

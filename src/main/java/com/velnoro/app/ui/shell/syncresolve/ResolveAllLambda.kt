package com.velnoro.app.ui.shell.syncresolve

import kotlinx.coroutines.flow.update

/**
 * Commits the given suggestions one by one, in order, and clears
 * [CombineSuggestionUiState.autoCombining] once the loop ends, also on failure.
 */
internal suspend fun CombineSuggestionsController.resolveAllLambda(
    pending: List<Pair<Int, CombineSuggestionModel>>,
) {
    try {
        // Each index is used as given, so earlier inserts or removals can shift where later
        // suggestions land.
        for ((index, suggestion) in pending) {
            val listIds = suggestion.lists.map { it.id }
            commitCombine(suggestion, listIds, index)
        }
    } finally {
        // Runs even when a commit throws or the coroutine is cancelled, so the flag never stays
        // set.
        uiState.update { it.copy(autoCombining = false) }
    }
}

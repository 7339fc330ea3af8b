/*
 * Turns a finished pair swipe into a resolution keyed by the swiped entry's suggestionId. A merge
 * swipe starts the resolve flow, while a keep-separate swipe records its outcome at once. Both
 * paths share the outcomes, counts, index, selection and syncing state.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velnoro.dedupe.ui.screens.settings.MergeSuggestionUiModel

/** Handles swipe results: dispatches to merge or keep separate. */
internal fun SwipeResultHandler(
    swipedEntry: MergeSuggestionUiModel,
    onResolved: (resolvedCount: Long) -> Unit,
    outcomes: MutableState<Map<Long, SyncResolveOutcome>>,
    anchorId: MutableState<Set<Long>>,
    callbackState: State<(resolvedCount: Long) -> Unit>,
    pairedEntry: MergeSuggestionUiModel?,
    suggestions: List<MergeSuggestionUiModel>,
    syncing: MutableState<Boolean>,
    otherSuggestions: List<MergeSuggestionUiModel>,
    countsByGroup: MutableState<Map<ResolveDuplicatesConfidenceGroup, Int>>,
    index: MutableState<Int>,
    selectedId: MutableState<Long?>,
    selectedEntry: MutableState<MergeSuggestionUiModel?>
) = { swipe: PairSwipe ->
    when (swipe) {
        // Merge hands startResolve the anchorId set and callbackState instead of onResolved; only
        // this branch uses those two.
        PairSwipe.Merge -> {
            startResolve(
                outcomes, anchorId, callbackState, pairedEntry, suggestions, syncing,
                otherSuggestions, countsByGroup, index, selectedId, selectedEntry, swipedEntry.suggestionId
            )
        }
        // Here pairedEntry fills applyOutcome's selected slot, selectedId its anchor-id slot and
        // otherSuggestions its suggestions slot.
        PairSwipe.KeepSeparate -> {
            applyOutcome(
                pairedEntry, suggestions, outcomes, syncing, otherSuggestions, countsByGroup,
                index, selectedId, selectedEntry, swipedEntry.suggestionId, SyncResolveOutcome.KeptSeparate,
                onResolved
            )
        }
    }
}

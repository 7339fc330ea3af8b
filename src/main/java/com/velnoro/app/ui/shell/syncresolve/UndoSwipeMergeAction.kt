package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.MutableState
import com.velnoro.dedupe.ui.screens.settings.MergeSuggestionUiModel

/** Undoes a swipe merge. */
internal fun undoSwipeMergeAction(
    suggestions: List<MergeSuggestionUiModel>,
    candidates: List<MergeSuggestionUiModel>,
    anchorId: MutableState<Set<Long>>,
    outcomes: MutableState<Map<Long, SyncResolveOutcome>>,
    index: MutableState<Int>,
    selectedId: MutableState<Long?>,
    selectedEntry: MutableState<MergeSuggestionUiModel?>,
    countsByGroup: MutableState<Map<ResolveDuplicatesConfidenceGroup, Int>>
) = {
    undoSwipeMerge(suggestions, candidates, anchorId, outcomes, index, selectedId, selectedEntry, countsByGroup)
}

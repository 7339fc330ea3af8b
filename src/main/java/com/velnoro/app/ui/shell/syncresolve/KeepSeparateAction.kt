package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.MutableState
import com.velnoro.dedupe.ui.screens.settings.MergeSuggestionUiModel

/** Creates keep separate action: applies the KeptSeparate outcome. */
internal fun KeepSeparateAction(
    entry: MergeSuggestionUiModel,
    onResolved: (resolvedCount: Long) -> Unit,
    selected: MergeSuggestionUiModel?,
    candidates: List<MergeSuggestionUiModel>,
    outcomes: MutableState<Map<Long, SyncResolveOutcome>>,
    syncing: MutableState<Boolean>,
    suggestions: List<MergeSuggestionUiModel>,
    countsByGroup: MutableState<Map<ResolveDuplicatesConfidenceGroup, Int>>,
    index: MutableState<Int>,
    anchorId: MutableState<Long?>,
    selectedEntry: MutableState<MergeSuggestionUiModel?>
) = {
    applyOutcome(
        selected, candidates, outcomes, syncing, suggestions, countsByGroup,
        index, anchorId, selectedEntry, entry.suggestionId, SyncResolveOutcome.KeptSeparate,
        onResolved
    )
}

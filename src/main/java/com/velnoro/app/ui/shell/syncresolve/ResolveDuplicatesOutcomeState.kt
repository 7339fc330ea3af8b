package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velnoro.dedupe.ui.screens.settings.MergeSuggestionUiModel

/**
 * Resolve duplicates' outcome state, as the work area's pair actions call it: each decided pair's
 * outcome, the pending count of each confidence group, and the pair shown (its id, its place in
 * the list and the pair itself).
 */

/**
 * Records [outcome] for the pair [id], takes it off its group's count, and runs the decision
 * ([onResolved], the library's merge, dismiss or keep separate). The decided pair becomes the
 * shown one, unless the details show another pair ([selected]).
 */
internal fun applyOutcome(
    selected: MergeSuggestionUiModel?,
    items: List<MergeSuggestionUiModel>,
    outcomes: MutableState<Map<Long, SyncResolveOutcome>>,
    detailsVisible: MutableState<Boolean>,
    candidates: List<MergeSuggestionUiModel>,
    countsByGroup: MutableState<Map<ResolveDuplicatesConfidenceGroup, Int>>,
    index: MutableState<Int>,
    anchorId: MutableState<Long?>,
    selectedItem: MutableState<MergeSuggestionUiModel?>,
    id: Long,
    outcome: SyncResolveOutcome,
    onResolved: (resolvedCount: Long) -> Unit,
) {
    val entry = items.firstOrNull { it.suggestionId == id } ?: return
    if (outcomes.value.containsKey(id)) return
    outcomes.value += id to outcome
    countGroup(countsByGroup, entry, -1)
    onResolved(id)
    if (!detailsVisible.value || selected == null || selected.suggestionId == id) {
        show(entry, candidates, index, anchorId, selectedItem)
    }
}

/**
 * A swipe toward merging: the pair shows as merged at once and waits in [pendingMerges], where
 * [undoSwipeMerge] takes it back; [scheduleMerge] merges the pairs that waited before it.
 */
internal fun startResolve(
    outcomes: MutableState<Map<Long, SyncResolveOutcome>>,
    pendingMerges: MutableState<Set<Long>>,
    scheduleMerge: State<(Long) -> Unit>,
    selected: MergeSuggestionUiModel?,
    items: List<MergeSuggestionUiModel>,
    detailsVisible: MutableState<Boolean>,
    candidates: List<MergeSuggestionUiModel>,
    countsByGroup: MutableState<Map<ResolveDuplicatesConfidenceGroup, Int>>,
    index: MutableState<Int>,
    anchorId: MutableState<Long?>,
    selectedItem: MutableState<MergeSuggestionUiModel?>,
    id: Long,
) {
    applyOutcome(
        selected, items, outcomes, detailsVisible, candidates, countsByGroup, index, anchorId, selectedItem,
        id, SyncResolveOutcome.Merged,
    ) {
        pendingMerges.value += it
        scheduleMerge.value(it)
    }
}

/** Takes back the swiped merge of the shown pair while it waits: the pair is open again. */
internal fun undoSwipeMerge(
    items: List<MergeSuggestionUiModel>,
    candidates: List<MergeSuggestionUiModel>,
    pendingMerges: MutableState<Set<Long>>,
    outcomes: MutableState<Map<Long, SyncResolveOutcome>>,
    index: MutableState<Int>,
    anchorId: MutableState<Long?>,
    selectedItem: MutableState<MergeSuggestionUiModel?>,
    countsByGroup: MutableState<Map<ResolveDuplicatesConfidenceGroup, Int>>,
) {
    val id = selectedItem.value?.suggestionId ?: anchorId.value ?: return
    if (id !in pendingMerges.value) return
    pendingMerges.value -= id
    reopen(items.firstOrNull { it.suggestionId == id } ?: return, outcomes, countsByGroup)
    show(items.first { it.suggestionId == id }, candidates, index, anchorId, selectedItem)
}

/** Drops a decided pair's outcome and puts it back on its group's count. */
internal fun reopen(
    entry: MergeSuggestionUiModel,
    outcomes: MutableState<Map<Long, SyncResolveOutcome>>,
    countsByGroup: MutableState<Map<ResolveDuplicatesConfidenceGroup, Int>>,
) {
    if (!outcomes.value.containsKey(entry.suggestionId)) return
    outcomes.value -= entry.suggestionId
    countGroup(countsByGroup, entry, 1)
}

/** Makes [entry] the shown pair. */
internal fun show(
    entry: MergeSuggestionUiModel,
    candidates: List<MergeSuggestionUiModel>,
    index: MutableState<Int>,
    anchorId: MutableState<Long?>,
    selectedItem: MutableState<MergeSuggestionUiModel?>,
) {
    anchorId.value = entry.suggestionId
    selectedItem.value = entry
    index.value = candidates.indexOfFirst { it.suggestionId == entry.suggestionId }
}

private fun countGroup(
    countsByGroup: MutableState<Map<ResolveDuplicatesConfidenceGroup, Int>>,
    entry: MergeSuggestionUiModel,
    change: Int,
) {
    val group = entry.confidenceGroup()
    countsByGroup.value += group to ((countsByGroup.value[group] ?: 0) + change).coerceAtLeast(0)
}

internal fun MergeSuggestionUiModel.confidenceGroup(): ResolveDuplicatesConfidenceGroup = groupForScore(scorePercent)

internal fun setSyncing(syncing: MutableState<Boolean>, value: Boolean) {
    syncing.value = value
}

internal fun setAnchorId(anchorId: MutableState<Long?>, id: Long) {
    anchorId.value = id
}

internal fun setDismissed(dismissed: MutableState<Boolean>, value: Boolean) {
    dismissed.value = value
}

internal fun setDeletedIds(deletedIds: MutableState<Set<Long>>, ids: Set<Long>) {
    deletedIds.value = ids
}

internal fun getDeletedIds(deletedIds: MutableState<Set<Long>>): Set<Long> = deletedIds.value

/*
 * Builds the card for one suggestion row and hands it to resolveDuplicatesPairCard. It derives a
 * comparison, a detail-pane flag and an outcome label from the item and the shared outcome map.
 * The keep-separate, dismiss and merge actions take identical list and state arguments and differ
 * only in the callback they wrap. The select action instead takes the merge flag and the
 * selection-related states. Each action is remembered, so recomposition reuses it until its keys
 * change.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velnoro.dedupe.ui.screens.settings.MergeSuggestionUiModel

/**
 * Pair card content of one duplicate suggestion row: builds the comparison,
 * the outcome label and the keep-separate, dismiss, merge and select actions.
 */
internal class ResolveDuplicatesWorkAreaContent(
    private val item: MergeSuggestionUiModel,
    private val selectedEntry: MergeSuggestionUiModel?,
    private val onKeepSeparate: (Long) -> Unit,
    private val candidates: List<MergeSuggestionUiModel>,
    private val allItems: List<MergeSuggestionUiModel>,
    private val onDismiss: (Long) -> Unit,
    private val onMerge: (Long) -> Unit,
    private val canMerge: Boolean,
    private val isBusy: Boolean,
    private val outcomes: MutableState<Map<Long, SyncResolveOutcome>>,
    private val detailsVisible: MutableState<Boolean>,
    private val countsByGroup: MutableState<Map<ResolveDuplicatesConfidenceGroup, Int>>,
    private val index: MutableState<Int>,
    private val anchorId: MutableState<Long?>,
    private val selectedItem: MutableState<MergeSuggestionUiModel?>,
    private val isMerging: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
) {
    /**
     * Called from the swipe's content lambda, which passes its own receiver scope as boxScope.
     */
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // The comparison is not remembered and is rebuilt on every composition of the row.
        val comparison = buildComparison(item)
        // True only when a selected entry exists with the same suggestionId. A null selectedEntry
        // makes let return null, and == true turns that into false.
        val isDetailPane = selectedEntry?.let { item.suggestionId == it.suggestionId } == true
        val outcome = outcomes.value[item.suggestionId]
        // Stays null for unresolved rows, so the card gets no outcome label until an outcome is
        // recorded.
        val outcomeLabel = outcome?.let { outcomeLabel(it) }
        // Keyed on the plain values and the callback. The state holders are passed without being
        // keys, so a rebuilt action still writes to the same states.
        val keepAction =
            remember(candidates, selectedEntry, allItems, item, onKeepSeparate) {
                KeepSeparateAction(
                    item,
                    onKeepSeparate,
                    selectedEntry,
                    allItems,
                    outcomes,
                    detailsVisible,
                    candidates,
                    countsByGroup,
                    index,
                    anchorId,
                    selectedItem,
                )
            }
        // Same arguments and keys as the keep action, with onDismiss as the wrapped callback.
        val dismissAction =
            remember(candidates, selectedEntry, allItems, item, onDismiss) {
                DismissOutcomeAction(
                    item,
                    onDismiss,
                    selectedEntry,
                    allItems,
                    outcomes,
                    detailsVisible,
                    candidates,
                    countsByGroup,
                    index,
                    anchorId,
                    selectedItem,
                )
            }
        // Built whether or not canMerge is true; in this method canMerge reaches only the select
        // action.
        val mergeAction =
            remember(candidates, selectedEntry, allItems, item, onMerge) {
                MergeAction(
                    item,
                    onMerge,
                    selectedEntry,
                    allItems,
                    outcomes,
                    detailsVisible,
                    candidates,
                    countsByGroup,
                    index,
                    anchorId,
                    selectedItem,
                )
            }
        // Keyed only on item and canMerge, so toggling canMerge gives a new select action. It
        // receives neither the outcome map nor the item lists.
        val selectAction =
            remember(item, canMerge) {
                MarkSelectedAction(item, canMerge, detailsVisible, anchorId, isMerging, selectedIds)
            }
        // isBusy is passed straight through, and the four actions are handed over as built above.
        resolveDuplicatesPairCard(
            comparison = comparison,
            isDetailPane = isDetailPane,
            onKeep = keepAction,
            onDismiss = dismissAction,
            onMerge = mergeAction,
            onSelectItem = selectAction,
            outcomeLabel = outcomeLabel,
            isBusy = isBusy,
        )
    }
}

/*
 * Renders the row at one index of items inside a lazy list item scope, wrapping the pair card in a
 * CompactPairSwipe. Each call looks up the row's recorded outcome by suggestion id in the shared
 * outcomes map. That outcome decides whether swiping is enabled and how the swipe key is formed.
 * The same MutableState holders are passed to both the swipe handler and the card content, so both
 * act on one set of screen-level state.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.dedupe.ui.screens.settings.MergeSuggestionUiModel

/**
 * Lazy list item for one duplicate suggestion: a swipeable, animated pair
 * row whose content is [ResolveDuplicatesWorkAreaContent].
 */
internal class LazyResolveItemContent(
    private val items: List<MergeSuggestionUiModel>,
    private val canMerge: Boolean,
    private val isBusy: Boolean,
    private val onKeepSeparate: (Long) -> Unit,
    private val selectedState: State<(Long) -> Unit>,
    private val candidates: List<MergeSuggestionUiModel>,
    private val selectedEntry: MergeSuggestionUiModel?,
    private val allItems: List<MergeSuggestionUiModel>,
    private val outcomes: MutableState<Map<Long, SyncResolveOutcome>>,
    private val swipeSettled: MutableState<Set<Long>>,
    private val detailsVisible: MutableState<Boolean>,
    private val countsByGroup: MutableState<Map<ResolveDuplicatesConfidenceGroup, Int>>,
    private val index: MutableState<Int>,
    private val anchorId: MutableState<Long?>,
    private val selectedItem: MutableState<MergeSuggestionUiModel?>,
    private val onDismiss: (Long) -> Unit,
    private val onMerge: (Long) -> Unit,
    private val isMerging: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
) {
    /**
     * Takes a LazyItemScope because animateItem is a member of that scope and can only be called
     * inside with(lazyListScope).
     */
    @Composable
    operator fun invoke(
        lazyListScope: LazyItemScope,
        indexValue: Int,
    ) {
        // The row is read from items, not from candidates or allItems. indexValue must lie in 0
        // until items.size, or the lookup throws IndexOutOfBoundsException.
        val entry = items[indexValue]
        // Null means no outcome has been recorded yet for this suggestion.
        val outcome = outcomes.value[entry.suggestionId]
        // Swiping is allowed only while the screen allows merging and the row is unresolved. For
        // example, canMerge true with an outcome already recorded gives false.
        val entryCanMerge = canMerge && outcome == null
        // The card radius from the design system is used as the swipe's shape, so the swipe
        // container and the card share their corners.
        val modifierShape = RoundedCornerShape(TangleDesignSystem.radii.card)
        // Busy rows animate faster and skip the placement animation.
        val itemModifier =
            with(lazyListScope) {
                // Fade in and fade out always use the same duration: 80 ms when busy, 200 ms
                // otherwise.
                Modifier.animateItem(
                    fadeInSpec =
                        tween(
                            durationMillis = if (isBusy) 80 else 200,
                        ),
                    placementSpec =
                        if (isBusy) {
                            null
                        } else {
                            // When not busy, rows slide to their new positions over 300 ms, longer
                            // than the 200 ms fade.
                            tween(
                                durationMillis = 300,
                                easing = MotionTokens.Easings.emphasizedEasing,
                            )
                        },
                    fadeOutSpec =
                        tween(
                            durationMillis = if (isBusy) 80 else 200,
                        ),
                )
            }
        // The key pairs the suggestion id with whether the row is unresolved. Recording an outcome
        // for id 42 turns the key from (42, true) into (42, false), so the swipe sees a new key
        // once the row is resolved.
        CompactPairSwipe(
            key = entry.suggestionId to (outcome == null),
            enabled = entryCanMerge,
            onSwipe =
                remember(selectedState, candidates, selectedEntry, allItems, entry, onKeepSeparate) {
                    // The handler is rebuilt only when one of the remember keys changes. The
                    // MutableState holders are passed but not keyed, so a rebuilt handler still
                    // gets the same holder objects. swipeSettled and selectedState go only to this
                    // handler and not to the card content.
                    SwipeResultHandler(
                        entry,
                        onKeepSeparate,
                        outcomes,
                        swipeSettled,
                        selectedState,
                        selectedEntry,
                        allItems,
                        detailsVisible,
                        candidates,
                        countsByGroup,
                        index,
                        anchorId,
                        selectedItem,
                    )
                },
            modifier = itemModifier,
            showFill = true,
            shape = modifierShape,
            content = {
                ResolveDuplicatesWorkAreaContent(
                    item = entry,
                    selectedEntry = selectedEntry,
                    onKeepSeparate = onKeepSeparate,
                    candidates = candidates,
                    allItems = allItems,
                    onDismiss = onDismiss,
                    onMerge = onMerge,
                    canMerge = canMerge,
                    isBusy = isBusy,
                    outcomes = outcomes,
                    detailsVisible = detailsVisible,
                    countsByGroup = countsByGroup,
                    index = index,
                    anchorId = anchorId,
                    selectedItem = selectedItem,
                    isMerging = isMerging,
                    selectedIds = selectedIds,
                )(this) },
        )
    }
}

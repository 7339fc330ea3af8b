package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewCallbacks
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewMatching
import com.velnoro.p3.ui.shell.compact.combine.CombineCardAction
import com.velnoro.p3.ui.shell.compact.combine.CombineDetailSheet
import com.velnoro.p3.ui.shell.compact.combine.CompactCombineReview
import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import com.velnoro.app.ui.shell.dialogs.CombineListTrack

/**
 * Compact review of the combine-lists suggestions: renders [state] through [CompactCombineReview]
 * and, while a suggestion is open, its detail sheet.
 *
 * @param state the scan and review state.
 * @param callbacks the review actions.
 * @param combineCallbacks source track loading for the combined-contents review.
 */
@Composable
fun CompactCombineListsReview(
    state: CombineSuggestionsState,
    callbacks: ReviewCallbacks,
    combineCallbacks: CombineReviewCallbacks,
    modifier: Modifier = Modifier,
) {
    val openId = state.openDetailSuggestionId
    val untickedListIds = state.untickedListIds
    val settled = state.settled
    // Remembered across recompositions so completion fires once per finished scan; it is cleared
    // whenever any busy flag is set or suggestions reappear, which re-arms it for the next scan.
    var latchedComplete by remember { mutableStateOf(false) }

    // The suggestions together with the entries of their settled resolutions.
    val suggestions = withResolvedSuggestion(state.suggestions, settled)

    // Closes the detail once its suggestion is no longer listed.
    LaunchedEffect(suggestions.map { it.id }, openId) {
        // Null means no detail is open, so there is nothing to close; otherwise the open id
        // vanished from the list, for example after being resolved elsewhere.
        if (openId != null && suggestions.none { it.id == openId }) {
            callbacks.onOpenDetails(null)
        }
    }

    // Reports completion once per finished scan that left nothing to review.
    LaunchedEffect(state.hasScanned, state.scanning, state.analysing, state.autoCombining, suggestions.isEmpty()) {
        if (state.hasScanned && !state.scanning && !state.analysing && !state.autoCombining && suggestions.isEmpty()) {
            if (!latchedComplete) {
                latchedComplete = true
                callbacks.onAllResolved()
            }
        } else {
            latchedComplete = false
        }
    }

    val onAction: (CombineCardAction) -> Unit =
        { action -> handleAction(callbacks, suggestions, untickedListIds, action) }

    // The deck model is projected from the shared state by the mapper.
    val model = remember(state) { toUiModel(state, state.reviewFilter, settled) }
    CompactCombineReview(
        state = model,
        onAction = onAction,
        modifier = modifier,
    )

    // With no open suggestion, or an open id not in the list, no detail is drawn; the effect above
    // then clears the stale id.
    val panelModel = suggestions.firstOrNull { it.id == openId } ?: return
    // The detail's selection is the suggestion's own list ids minus those unticked for it; an id
    // with no entry in the map keeps every list.
    val detailUntickedIds = unresolvedKeys(untickedListIds, panelModel)
    val detailPending = settled.pendingResolutionFor(panelModel.id)
    val detailAcknowledgement = detailPending?.outcome?.let(::outcomeDetail)
    val detailSuggestion = settled.pendingResolutionFor(panelModel.id)
    val detailSettledAlreadyVisible = detailSuggestion?.isSettled(state) == true
    val detailCombined = settled.pendingResolutionFor(panelModel.id)?.outcome == SyncResolveOutcome.Combined
    CompactCombineDetail(
        panelModel,
        detailUntickedIds,
        callbacks.onLoadTracks,
        combineCallbacks,
        onAction,
        detailAcknowledgement,
        detailSettledAlreadyVisible,
        detailCombined,
    )
}

@Composable
private fun CompactCombineDetail(
    panelModel: CombineSuggestion,
    untickedIds: Set<String>,
    onLoadTracks: suspend (List<CombineListCandidate>) -> List<CombineListTrack>,
    combineCallbacks: CombineReviewCallbacks,
    onAction: (CombineCardAction) -> Unit,
    resolutionAcknowledgement: String? = null,
    resolutionAlreadyVisible: Boolean = false,
    combinedContents: Boolean = false,
) {
    // Despite the lambda name, these are suggestion lists kept by id, the same set dispatchCombine
    // would combine.
    val kept = panelModel.lists.filter { track -> track.id in untickedIds }
    val candidates = kept.map(CombineSuggestionList::toCombineListCandidate)
    val combineReview =
        rememberCombineSuggestionReview(panelModel.id, candidates, combinedContents, onLoadTracks, combineCallbacks)

    // A track's pill that needs a check opens its match check over the detail.
    var check by remember { mutableStateOf<CombineCardAction.OpenCheck?>(null) }
    CompactCombineDetailSheet(
        panelModel,
        untickedIds,
        combineReview.tracks,
        combineReview.trackLoading,
        combineReview.matching,
        isCombined = combinedContents,
        onAction = { action -> if (action is CombineCardAction.OpenCheck) check = action; onAction(action) },
        resolutionAcknowledgement = resolutionAcknowledgement,
        resolutionAlreadyVisible = resolutionAlreadyVisible,
    )
    check?.let { CompactMatchCheck(resolveMatchRow(it, combineReview.tracks, panelModel.lists, combineReview.matching), combineReview.matching) { check = null } }
}

/**
 * Shows the combined contents of [suggestion]'s lists; only closing the details calls [onDone].
 */
@Composable
fun CompactCombinedListReview(
    suggestion: CombineSuggestion,
    tracks: List<CombineListTrack>,
    loading: Boolean,
    matching: CombineReviewMatching,
    onDone: () -> Unit,
) {
    // Every list of an already combined suggestion counts as kept; LinkedHashSet keeps the lists
    // in the suggestion's order.
    val keptListIds = suggestion.lists.mapTo(LinkedHashSet()) { list -> list.id }
    CompactCombineDetailSheet(
        suggestion,
        keptListIds,
        tracks,
        loading,
        matching,
        isCombined = true,
        onAction = { action -> dispatchOk(onDone, action) },
    )
}

/**
 * Reviews a combine of lists picked by hand, through the same detail sheet as a suggestion.
 */
@Composable
fun CompactPickedListsCombineReview(
    pickedLists: List<CombineListCandidate>,
    allLists: List<CombineListTrack>,
    trackLoading: Boolean,
    matching: CombineReviewMatching,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onCombine: () -> Unit,
) {
    val suggestion = remember(pickedLists, allLists) { buildPickedCombineSuggestion(pickedLists, allLists) }
    // Ids come from the picked candidates, so every picked list starts ticked; edits to the picked
    // set go back to the picker through BackToPicker rather than ToggleList.
    CompactCombineDetailSheet(
        suggestion,
        pickedLists.mapTo(LinkedHashSet()) { candidate -> candidate.id },
        allLists,
        trackLoading,
        matching,
        isCombined = false,
        onAction = { action ->
            when (action) {
                // Only the three picker actions are wired here; filter, toggle, undo and the rest
                // are ignored in this flow.
                CombineCardAction.BackToPicker -> onBack()
                CombineCardAction.CloseDetails -> onClose()
                is CombineCardAction.Combine -> onCombine()
                else -> Unit
            }
        },
        editing = true,
    )
}

/** Adapts the picked lists and their tracks to one review suggestion. */
internal fun buildPickedCombineSuggestion(
    pickedLists: List<CombineListCandidate>,
    allLists: List<CombineListTrack>,
): CombineSuggestion {
    // The id joins the picked ids in order, e.g. lists "a" and "b" give "picked:a|b", so a
    // different pick or order yields a new id and resets per-suggestion state keyed on it.
    return CombineSuggestion(
        id = "picked:" + pickedLists.joinToString("|") { candidate -> candidate.id },
        lists = pickedLists.map { candidate ->
            CombineSuggestionList(
                id = candidate.id,
                name = candidate.name,
                source = candidate.source,
                type = candidate.type,
                trackCount = allLists.count { track -> candidate.id in track.includedListIds },
                alreadyCombined = candidate.isSelectionLocked,
                isAddOnly = candidate.isAddOnly,
                sourceInstanceId = candidate.sourceInstanceId,
            )
        },
        // Picked by hand: no confidence to weigh; the shared tracks are those in two or more picked lists.
        confidencePercent = 100,
        reasons = emptySet(),
        sharedTrackCount = allLists.count { track ->
            pickedLists.count { candidate -> candidate.id in track.includedListIds } > 1
        },
    )
}

/**
 * Detail sheet for one suggestion. A [CombineCardAction.FindMatches] that has a result opens the
 * track matches sheet here; every other action goes to [onAction].
 */
@Composable
private fun CompactCombineDetailSheet(
    suggestion: CombineSuggestion,
    selectedListIds: Set<String>,
    tracks: List<CombineListTrack>,
    trackLoading: Boolean,
    matching: CombineReviewMatching,
    isCombined: Boolean,
    onAction: (CombineCardAction) -> Unit,
    editing: Boolean = false,
    resolutionAcknowledgement: String? = null,
    resolutionAlreadyVisible: Boolean = false,
) {
    // Keyed on every input so the detail model is rebuilt only when one of them changes.
    val model = remember(
        suggestion,
        selectedListIds,
        tracks,
        trackLoading,
        matching,
        isCombined,
        editing,
        resolutionAcknowledgement,
        resolutionAlreadyVisible,
    ) {
        toDetailUiModel(
            suggestion,
            selectedListIds,
            tracks,
            trackLoading,
            matching,
            isCombined,
            editing,
            resolutionAcknowledgement,
            resolutionAlreadyVisible,
        )
    }
    // Keyed on the suggestion id, so an open matches sheet is dropped when the sheet switches to a
    // different suggestion, but survives recompositions of the same one.
    var matchesAction by remember(suggestion.id) { mutableStateOf<CombineCardAction.FindMatches?>(null) }
    val keptLists = suggestion.lists.filter { list -> list.id in selectedListIds }

    CombineDetailSheet(model) { action ->
        if (action is CombineCardAction.FindMatches) {
            // A FindMatches with no result is swallowed here; it never reaches onAction and opens
            // nothing.
            if (trackMatchesFor(action, tracks, keptLists, matching) != null) {
                matchesAction = action
            }
        } else {
            onAction(action)
        }
    }

    // Matches are looked up again on each recomposition, so the sheet reflects the current tracks
    // and matching rather than those at the time of the tap.
    matchesAction?.let { action ->
        val matches = trackMatchesFor(action, tracks, keptLists, matching)
        TrackMatchesSheet(matches, matching) { matchesAction = null }
    }
}

/**
 * Set difference: lists {a,b,c} with {b} unticked give {a,c}.
 */
private fun unresolvedKeys(untickedListIds: Map<String, Set<String>>, suggestion: CombineSuggestion): Set<String> =
    suggestion.lists.map(CombineSuggestionList::id).toSet() - untickedListIds[suggestion.id].orEmpty()

@Suppress("ReturnCount")
private fun handleAction(
    callbacks: ReviewCallbacks,
    suggestions: List<CombineSuggestion>,
    untickedListIds: Map<String, Set<String>>,
    action: CombineCardAction,
) {
    when (action) {
        is CombineCardAction.SelectFilter -> callbacks.onSelectFilter(action.filter)
        is CombineCardAction.OpenDetails -> callbacks.onOpenDetails(action.suggestionId)
        // Closing only clears the open detail; it never commits.
        CombineCardAction.CloseDetails -> callbacks.onOpenDetails(null)
        is CombineCardAction.Combine -> {
            // A Combine for a suggestion no longer listed is dropped silently.
            val suggestion = suggestions.firstOrNull { it.id == action.suggestionId } ?: return
            dispatchCombine(callbacks, untickedListIds, suggestion)
        }
        is CombineCardAction.KeepSeparate -> suggestions.firstOrNull { it.id == action.suggestionId }?.let { callbacks.onKeepSeparate(it.id) }
        is CombineCardAction.Dismiss -> suggestions.firstOrNull { it.id == action.suggestionId }?.let { callbacks.onIgnore(it.id) }
        is CombineCardAction.Acknowledge -> callbacks.onAcknowledge()
        is CombineCardAction.ToggleList -> callbacks.onToggleList(action.suggestionId, action.listId)
        is CombineCardAction.Undo -> callbacks.onUndo(action.suggestionId)
        // FindMatches never arrives here because the detail sheet intercepts it first.
        is CombineCardAction.OpenCheck -> callbacks.onOpenCheck()
        // FindMatches is handled by the detail sheet and BackToPicker belongs to the picker flow.
        is CombineCardAction.FindMatches, CombineCardAction.BackToPicker -> Unit
    }
}

/**
 * Dispatches Combine with the kept (still ticked) lists. If fewer than two lists would remain, the
 * suggestion's detail is opened instead.
 */
private fun dispatchCombine(callbacks: ReviewCallbacks, untickedListIds: Map<String, Set<String>>, suggestion: CombineSuggestion) {
    // The kept set is recomputed from the current unticked map at dispatch, so a toggle made just
    // before Combine is honoured.
    val kept = suggestion.lists.filter { list -> list.id in unresolvedKeys(untickedListIds, suggestion) }
    // Combining needs at least two lists; with only one left ticked, the detail opens so the user
    // can review the selection instead.
    if (kept.size >= 2) {
        callbacks.onCombine(suggestion.id, kept.map(CombineSuggestionList::id))
    } else {
        callbacks.onOpenDetails(suggestion.id)
    }
}

/** Only closing the details calls [onDone]; every other action is ignored. */
private fun dispatchOk(onDone: () -> Unit, action: CombineCardAction) {
    // Data object equality; any other action, including Combine, does nothing in the read-only
    // combined view.
    if (action == CombineCardAction.CloseDetails) onDone()
}

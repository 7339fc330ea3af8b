package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import com.velnoro.app.ui.shell.dialogs.CombineListTrack
import com.velnoro.p3.domain.combine.CombineState
import com.velnoro.p3.domain.merge.ListCombineMatchReason
import com.velnoro.p3.ui.shell.compact.combine.CombineCardAction
import com.velnoro.p3.ui.shell.compact.combine.CombineDetailUiModel
import com.velnoro.p3.ui.shell.compact.combine.CombineFilterChipUiModel
import com.velnoro.p3.ui.shell.compact.combine.CombineListRowUiModel
import com.velnoro.p3.ui.shell.compact.combine.CombineMatchCardUiModel
import com.velnoro.p3.ui.shell.compact.combine.CombinePillTone
import com.velnoro.p3.ui.shell.compact.combine.CombineReviewUiModel
import com.velnoro.p3.ui.shell.compact.combine.CombineTrackMark
import com.velnoro.p3.ui.shell.compact.combine.CombineTrackPillUiModel
import com.velnoro.p3.ui.shell.compact.combine.CombineTrackRowUiModel
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewMatching


/** The settled outcome if it is [suggestionId]'s. */
fun SettledCombineSuggestion?.pendingResolutionFor(suggestionId: String): SettledCombineSuggestion? =
    this?.takeIf { it.suggestion.id == suggestionId }

/** Whether the settled suggestion has left [state]'s list, so its card shows it as settled. */
fun SettledCombineSuggestion.isSettled(state: CombineSuggestionsState): Boolean =
    state.suggestions.none { it.id == suggestion.id }

fun CombineSuggestionList.toCombineListCandidate(): CombineListCandidate =
    CombineListCandidate(id, name, source, type, lastUsedOrder = 0, isReadOnly = isAddOnly, isAddOnly = isAddOnly, sourceInstanceId = sourceInstanceId)

private fun CombineSuggestion.isStrong() = confidencePercent >= 90

private fun CombineSuggestion.reason(): String = listOfNotNull(
    "Same name".takeIf { ListCombineMatchReason.SAME_NAME in reasons },
    "Similar names".takeIf { ListCombineMatchReason.SIMILAR_NAME in reasons },
    (if (sharedTrackCount == 1) "1 shared track" else "$sharedTrackCount shared tracks").takeIf { sharedTrackCount > 0 },
).joinToString(" · ")

private fun CombineSuggestionList.row(checked: Boolean = true, checkEnabled: Boolean = false) =
    CombineListRowUiModel(id, name, source, if (trackCount == 1) "1 track" else "$trackCount tracks", checked, checkEnabled)

/** The review's cards under [filter], the settled one shown with its outcome. */
fun toUiModel(state: CombineSuggestionsState, filter: CombineReviewFilter, settled: SettledCombineSuggestion?): CombineReviewUiModel {
    val cards = withResolvedSuggestion(state.suggestions, settled).filter {
        it.id == settled?.suggestion?.id || when (filter) {
            CombineReviewFilter.All -> true
            CombineReviewFilter.HighConfidence -> it.isStrong()
            CombineReviewFilter.NeedsReview -> !it.isStrong()
        }
    }.map { suggestion ->
        val outcome = settled.pendingResolutionFor(suggestion.id)?.outcome
        CombineMatchCardUiModel(
            id = suggestion.id,
            strong = suggestion.isStrong(),
            confidenceLabel = "${suggestion.confidencePercent}%",
            reason = suggestion.reason(),
            lists = suggestion.lists.map { it.row() },
            settledNote = outcome?.let(::outcomeDetail),
            settledLabel = outcome?.let(::outcomeLabel),
            canUndo = outcome != null && (outcome != SyncResolveOutcome.Combined || suggestion.id in state.undoableCombineIds),
            combined = outcome == SyncResolveOutcome.Combined,
        )
    }
    val labels = mapOf(CombineReviewFilter.All to "All", CombineReviewFilter.HighConfidence to "Strong", CombineReviewFilter.NeedsReview to "Likely")
    return CombineReviewUiModel(
        filters = if (state.suggestions.isEmpty()) emptyList() else CombineReviewFilter.entries.map { CombineFilterChipUiModel(it, labels.getValue(it), it == filter) },
        cards = cards,
        looking = state.scanning || state.analysing,
        status = describeCombineStatus(state),
        nothingFound = state.hasScanned && !state.scanning && !state.analysing && cards.isEmpty(),
        scanning = state.scanning,
    )
}

/** Each picked list's pill for [track]: in the list, to be added, being looked for, to check or not found. */
private fun pillsOf(track: CombineListTrack, lists: List<CombineSuggestionList>, matching: CombineReviewMatching): List<CombineTrackPillUiModel> =
    lists.map { list ->
        val state = matching.findKey(track, list.sourceInstanceId)?.let { matching.states[it] }
        val (label, tone, mark) = when {
            list.id in track.includedListIds -> Triple("In list", CombinePillTone.Positive, CombineTrackMark.InList)
            state == null -> Triple("Will be added", CombinePillTone.Added, CombineTrackMark.WillBeAdded)
            state.status.isSearching -> Triple("Looking", CombinePillTone.Progress, CombineTrackMark.Search)
            state.status.hasMatch -> Triple("Added", CombinePillTone.Positive, CombineTrackMark.ToAdd)
            state.status == com.velnoro.p3.domain.combine.TrackMatchStatus.MATCH_CHECK -> Triple("Check match", CombinePillTone.NeedsCheck, CombineTrackMark.Review)
            else -> Triple("Not found", CombinePillTone.Problem, CombineTrackMark.NotOnPlatform)
        }
        CombineTrackPillUiModel(list.id, list.source, label, tone, opensCheck = tone == CombinePillTone.NeedsCheck, mark = mark, listLabel = list.name)
    }

internal fun CombineListTrack.key() = trackId?.toString() ?: "$artist - $title"

/** The detail of [suggestion]: its lists, ticked as picked, and the tracks the combined list holds. */
fun toDetailUiModel(
    suggestion: CombineSuggestion,
    selectedListIds: Set<String>,
    tracks: List<CombineListTrack>,
    trackLoading: Boolean,
    matching: CombineReviewMatching,
    isCombined: Boolean,
    editing: Boolean,
    resolutionAcknowledgement: String?,
    resolutionAlreadyVisible: Boolean,
): CombineDetailUiModel {
    val kept = suggestion.lists.filter { it.id in selectedListIds }
    val rows = tracks.map { track ->
        val pills = pillsOf(track, kept, matching)
        CombineTrackRowUiModel(track.key(), track.title, track.artist, pills, pills.firstOrNull { it.opensCheck }?.listId)
    }
    return CombineDetailUiModel(
        suggestionId = suggestion.id,
        strong = suggestion.isStrong(),
        confidenceLabel = "${suggestion.confidencePercent}%",
        confidenceLine = suggestion.reason(),
        lists = suggestion.lists.map { it.row(it.id in selectedListIds, !isCombined && !editing) },
        listsHint = "Pick at least two lists to combine.".takeIf { kept.size < 2 && !isCombined },
        addOnlyNote = "Tangle only adds tracks to some of these lists.".takeIf { kept.any { it.isAddOnly } },
        tracksHeading = if (tracks.size == 1) "1 track" else "${tracks.size} tracks",
        tracksLoading = trackLoading,
        tracks = rows,
        progress = null,
        canCombine = kept.size >= 2 && !isCombined && !resolutionAlreadyVisible,
        combined = isCombined,
        pickedTitle = kept.joinToString(", ") { it.name }.takeIf { editing },
        settledNote = resolutionAcknowledgement,
        canUndo = resolutionAcknowledgement != null,
    )
}

/** The tracks of [lists] whose match still needs a look, or null when none does. */
internal fun trackMatchesFor(
    action: CombineCardAction.FindMatches,
    tracks: List<CombineListTrack>,
    lists: List<CombineSuggestionList>,
    matching: CombineReviewMatching,
): List<Pair<CombineListTrack, CombineState>>? = tracks.flatMap { track ->
    lists.mapNotNull { list -> matching.findKey(track, list.sourceInstanceId)?.let { matching.states[it] }?.takeIf { !it.status.hasMatch }?.let { track to it } }
}.ifEmpty { null }

/** A sheet listing [matches]: each track still looked for or to check, with its state. */
@Composable
internal fun TrackMatchesSheet(matches: List<Pair<CombineListTrack, CombineState>>?, matching: CombineReviewMatching, onClose: () -> Unit) {
    CompactSheetScaffold(onClose = onClose) {
        Column {
            matches.orEmpty().forEach { (track, state) -> TangleText("${track.title} · ${track.artist}: ${state.status.name.lowercase().replace('_', ' ')}") }
        }
    }
}

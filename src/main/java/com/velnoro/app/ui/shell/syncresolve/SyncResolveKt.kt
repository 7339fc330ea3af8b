package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.merge.ListCombineMatchReason
import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import com.velnoro.app.ui.shell.dialogs.CombineListTrack
import com.velnoro.app.ui.shell.dialogs.CombineListType
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.SourceKindMapper

/** Maps an [ActionListItem] to the dialog's [CombineListCandidate]. */
		fun ActionListItem.toDialogItem(): CombineListCandidate = CombineListCandidate(
    id = id,
    name = name,
    source = source,
    type = type,
    lastUsedOrder = 0,
    isAddOnly = isAddOnly,
    isSelectionLocked = alreadyCombined,
    sourceInstanceId = sourceInstanceId,
)

/**
 * The compact match summary for a suggestion: the name reason, if any, and
 * the number of shared tracks.
 */
fun CombineSuggestionModel.matchSummary(): String {
    // SAME_NAME is checked before SIMILAR_NAME, so a suggestion carrying both reasons shows only
    // "Same name".
    val reason = when {
        ListCombineMatchReason.SAME_NAME in reasons -> "Same name"
        ListCombineMatchReason.SIMILAR_NAME in reasons -> "Similar name"
        else -> null
    }
    // Zero and one get their own wording, so the count never reads "0 shared tracks" or "1 shared
    // tracks".
    val shared = when (sharedTrackCount) {
        0 -> "No shared tracks"
        1 -> "1 shared track"
        else -> "$sharedTrackCount shared tracks"
    }
    // Without a name reason only the shared-track part is shown, with no leading separator.
    return listOfNotNull(reason, shared).joinToString(" · ")
}

/** "Spotify playlist · 42 tracks" — source, list type and track count. */
fun ActionListItem.describeSource(): String {
    // Every type other than Playlist is labelled "tag".
    val kind = if (type == CombineListType.Playlist) "playlist" else "tag"
    val tracks = if (trackCount == 1) "1 track" else "$trackCount tracks"
    return "${SourceKindMapper.label(source)} $kind · $tracks"
}

/**
 * A track's presence for a list: already in it, not available on the list's
 * platform, or to be added.
 */
fun presenceOf(track: CombineListTrack, item: ActionListItem): CombineTrackPresence = when {
    // Membership wins over availability: a track already in the list is never reported as missing
    // from its platform.
    item.id in track.includedListIds -> CombineTrackPresence.InList
    // Lists with the Tangle source never report a track as not on their platform.
    item.source != SourceKind.Tangle && item.source !in track.availableSources ->
        CombineTrackPresence.NotOnPlatform
    else -> CombineTrackPresence.WillBeAdded
}

/** The resolved suggestion if it belongs to [suggestionId] and is not dismissed, else null. */
fun resolvedFor(resolved: SettledCombineSuggestion?, suggestionId: String): SettledCombineSuggestion? =
    if (resolved != null && resolved.suggestion.id == suggestionId && !resolved.undone) resolved else null

/** Whether the outcome is final, or the suggestion was combined and is listed as combined in [state]. */
fun isResolved(resolved: SettledCombineSuggestion, state: CombineSuggestionsState): Boolean =
    isFinal(resolved.outcome) ||
        (resolved.outcome == SyncResolveOutcome.Combined && resolved.suggestion.id in state.undoableCombineIds)

/** Puts the resolved suggestion back at its original position when [suggestions] no longer contains it. */
fun withResolvedSuggestion(
    suggestions: List<CombineSuggestionModel>,
    resolved: SettledCombineSuggestion?,
): List<CombineSuggestionModel> {
    if (resolved == null) return suggestions
    // A suggestion still present is left where it is, so it is never inserted twice.
    if (suggestions.any { it.id == resolved.suggestion.id }) return suggestions
    val result = suggestions.toMutableList()
    // Clamping keeps the index valid after the list shrank, e.g. original index 5 in a list of 3
    // inserts at 3, the end.
    result.add(resolved.originalIndex.coerceIn(0, result.size), resolved.suggestion)
    return result
}

/** Whether [outcome] settles its suggestion for good: only a combine still has its lists' tracks to look for. */
private fun isFinal(outcome: SyncResolveOutcome): Boolean = outcome != SyncResolveOutcome.Combined

/** Label for a track's presence, naming the list's platform when the track is missing there. */
fun presenceLabel(presence: CombineTrackPresence, item: ActionListItem): String = when (presence) {
    CombineTrackPresence.InList -> "In list"
    CombineTrackPresence.WillBeAdded -> "Will be added"
    CombineTrackPresence.NotOnPlatform ->
        "Not on ${SourceKindMapper.label(item.source)}"
}

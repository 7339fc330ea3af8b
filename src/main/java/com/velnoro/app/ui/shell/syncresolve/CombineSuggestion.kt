package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.merge.ListCombineMatchReason

/**
 * A single combine-lists suggestion.
 *
 * @param id key of the suggestion.
 * @param lists the lists this suggestion would combine.
 * @param confidencePercent match confidence as a percentage.
 * @param reasons which match signals fired.
 * @param sharedTrackCount number of tracks the lists share.
 */
data class CombineSuggestion(
    val id: String,
    val lists: List<CombineSuggestionList>,
    val confidencePercent: Int,
    val reasons: Set<ListCombineMatchReason>,
    val sharedTrackCount: Int,
)

/** The combine section's name for a suggestion. */
typealias CombineSuggestionModel = CombineSuggestion

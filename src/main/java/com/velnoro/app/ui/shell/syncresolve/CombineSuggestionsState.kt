package com.velnoro.app.ui.shell.syncresolve

import kotlin.time.Instant

/** UI state for the Combine Suggestions screen. */
data class CombineSuggestionsState(
    /** Suggestion cards currently listed. */
    val suggestions: List<CombineSuggestionModel> = emptyList(),
    /** A scan is in progress. */
    val scanning: Boolean = false,
    /** Analysis work is in flight. */
    val analysing: Boolean = false,
    /** A scan has completed at least once. */
    val hasScanned: Boolean = false,
    /** When the last scan ran; null until the first scan completes. */
    val lastScannedAt: Instant? = null,
    /** True while auto-combine is running. */
    val autoCombining: Boolean = false,

    // ── Undo ──────────────────────────────────────────────────────────────────
    /** Combine ids that can still be undone. */
    val undoableCombineIds: Set<String> = emptySet(),

    // ── Review ────────────────────────────────────────────────────────────────
    /** The suggestion currently under review. */
    val reviewedSuggestionId: String? = null,

    // ── Untick / combine state ────────────────────────────────────────────────
    /** suggestionId → {untickedListId,…} */
    val untickedListIds: Map<String, Set<String>> = emptyMap(),

    // ── Detail overlay ────────────────────────────────────────────────────────
    /** suggestionId of the card whose detail view is open (null = closed). */
    val openDetailSuggestionId: String? = null,

    // ── Settled ───────────────────────────────────────────────────────────────
    /** Non-null while a settled combine suggestion is shown. */
    val settled: SettledCombineSuggestion? = null,

    // ── Filter ────────────────────────────────────────────────────────────────
    val reviewFilter: CombineReviewFilter = CombineReviewFilter.All,
) {
    /** Number of suggestions with a confidence of at least 90 percent. */
    fun countHighConfidence(): Int = suggestions.count { it.confidencePercent >= 90 }

    /**
     * Derived from the same predicate, so the two counts always add up to suggestions.size; with
     * 10 cards and 7 at 90 or above, this returns 3.
     */
    fun countNonHighConfidence(): Int = suggestions.size - countHighConfidence()
}

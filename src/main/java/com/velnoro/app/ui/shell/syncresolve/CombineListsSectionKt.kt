package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Combine-lists section body for the Sync & resolve landing page. Renders one
 * SyncResolveSectionCard with:
 *
 * - a "Find matches" scan action and an Auto-resolve action for the strong matches;
 * - the confidence split into strong and likely matches;
 * - a status line while matches are still looked for in the background;
 * - an empty state once a finished scan found no matches;
 * - a review action that hands off to [onReview].
 */
@Composable
fun CombineListsSection(
    state: CombineSuggestionsState,
    onScan: () -> Unit,
    onReview: () -> Unit,
    modifier: Modifier = Modifier,
    onAutoResolve: () -> Unit = {},
    isCompact: Boolean = false,
) {
    // Counts every suggestion, strong and likely, so the review label matches the sum of both
    // confidence segments.
    val totalMatches = state.suggestions.size
    // Background analysis is only reported when no foreground scan runs; during a scan the scan
    // button's loading state covers it.
    val analysingInBackground = state.analysing && !state.scanning
    // The empty state needs a finished scan with nothing still running; before the first scan, or
    // mid-scan, zero suggestions is not yet a result.
    val showEmpty = state.hasScanned && !state.scanning && !state.analysing && totalMatches == 0
    // Auto-resolve here is also disabled while analysing, unlike the context bar, since background
    // analysis may still change the strong set.
    SyncResolveSectionCard(
        title = "Combine lists",
        subtitle = "Combine lists",
        caption = COMBINE_LISTS_SECTION_DESCRIPTION,
        ghostAction = SyncResolveSectionAction(
            label = "Find matches",
            onClick = onScan,
            enabled = !state.scanning && !state.autoCombining,
            loading = state.scanning,
            testTag = "combine-lists-scan-button",
        ),
        label = "Find matches",
        autoResolveAction = SyncResolveSectionAction(
            label = autoResolveLabel(state.countHighConfidence()),
            onClick = onAutoResolve,
            enabled = state.countHighConfidence() > 0 &&
                !state.scanning &&
                !state.analysing &&
                !state.autoCombining,
            loading = state.autoCombining,
            testTag = "combine-lists-auto-resolve-button",
        ),
        segments = listOf(
            SyncResolveConfidenceSegment(
                label = "Strong matches",
                count = state.countHighConfidence(),
                color = DesignColors.ContrastTheme.ContrastSecondary.tone8,
            ),
            SyncResolveConfidenceSegment(
                label = "Likely matches",
                count = state.countNonHighConfidence(),
                color = DesignColors.LightTheme.LightBackground.tone1,
            ),
        ),
        reviewAction = SyncResolveSectionAction(
            label = reviewCountLabel(totalMatches),
            onClick = onReview,
            enabled = !analysingInBackground && (totalMatches > 0 || state.scanning || state.autoCombining),
            testTag = "combine-lists-review-button",
        ),
        reviewLabel = if (analysingInBackground) {
            "Looking for matches in the background…"
        } else {
            // Null hides the status line.
            null
        },
        emptyState = if (showEmpty) {
            // Shown only when showEmpty holds, so it never appears beside a status line or a
            // review count above zero.
            SyncResolveEmptyState(
                title = "No matches found",
                description = EMPTY_STATE_DESCRIPTION,
                accessibilityDescription = EMPTY_STATE_ACCESSIBILITY_DESCRIPTION,
            )
        } else {
            null
        },
        testTag = "sync-resolve-compact-card:combine",
        modifier = modifier,
        enabled = true,
    )
}

/**
 * Unlike the other texts this is a val, but it is still a fixed string.
 */
private val COMBINE_LISTS_SECTION_DESCRIPTION =
    "Have the same playlist on more than one platform? Combine them and Tangle keeps one track list across all of them."

private const val EMPTY_STATE_DESCRIPTION =
    "Tangle didn’t find the same list on more than one platform. It checks again when your lists change."

private const val EMPTY_STATE_ACCESSIBILITY_DESCRIPTION =
    "No matches found. Tangle checks again when your lists change."

/**
 * Status line of the combine section while auto-combining, scanning or analysing in the
 * background; null when idle.
 */
internal fun describeCombineStatus(state: CombineSuggestionsState): String? = when {
    // Order sets priority: auto-combining outranks scanning, and scanning outranks background
    // analysis, so only one line shows when several flags are set.
    state.autoCombining -> "Combining strong matches…"
    state.scanning -> "Looking for matches… New matches appear at the end of the list."
    state.analysing -> "Looking for matches in the background… New matches appear at the end of the list."
    else -> null
}

/** Button caption for the Auto-resolve action on the strong matches. */
internal fun autoResolveLabel(count: Int): String = if (count > 0) {
    "Auto-resolve $count"
} else {
    "No strong matches"
}

/**
 * Zero keeps a count-free label, because the button can still be enabled at zero while a scan or
 * auto-combine runs.
 */
private fun reviewCountLabel(total: Int): String = when (total) {
    0 -> "Review matches"
    1 -> "Review 1 match"
    else -> "Review $total matches"
}

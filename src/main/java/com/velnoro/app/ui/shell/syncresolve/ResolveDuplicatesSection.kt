/*
 * Draws the duplicates card by building three actions (scan, auto-resolve, review) and three
 * confidence segments from ResolveDuplicatesSectionData, then handing them to
 * SyncResolveSectionCard. While a background merge status is present, the counts and the
 * auto-resolve label come from a snapshot taken when that status appeared. Busy flags are always
 * read from the live data. The private helpers derive totals, labels and status text for the card.
 * duplicatesActivityMessage, exactDuplicateProgressLabel and reviewButtonLabel are public text
 * helpers, and the card itself calls only reviewButtonLabel.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velnoro.p3.domain.merge.ExactDuplicateProgress
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
fun ResolveDuplicatesSection(
    data: ResolveDuplicatesSectionData,
    onScan: () -> Unit,
    onAutoResolve: () -> Unit,
    onReview: () -> Unit,
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
) {
    val showCountsDuringStatus = data.backgroundMergeStatus != null
    // Holds the counts from when the background status appeared, so they stay put while it is shown.
    val stableCounts = remember(showCountsDuringStatus) { data }
    val displayData = if (showCountsDuringStatus) stableCounts else data
    val total = displayData.totalDuplicateCount
    // A merge status or settling disables all three actions, whatever the scan and auto-resolve
    // flags say.
    val isMergeBusy = data.backgroundMergeStatus != null || data.settling
    val primary = SyncResolveSectionAction(
        label = "Scan for duplicates",
        onClick = onScan,
        enabled = !data.scanLoading && !data.autoResolveLoading && !isMergeBusy,
        loading = data.scanLoading,
        testTag = "resolve-duplicates-scan-button",
    )
    val secondary = SyncResolveSectionAction(
        label = displayData.autoResolveButtonLabel,
        onClick = onAutoResolve,
        enabled = displayData.highConfidenceCount > 0 && !data.scanLoading && !data.autoResolveLoading && !isMergeBusy,
        loading = data.autoResolveLoading,
        testTag = "resolve-duplicates-auto-resolve-button",
    )
    val reviewAction = SyncResolveSectionAction(
        label = reviewButtonLabel(total),
        onClick = onReview,
        enabled = !isMergeBusy && (total > 0 || data.scanLoading || data.autoResolveLoading),
        testTag = "resolve-duplicates-review-button",
    )
    SyncResolveSectionCard(
        title = "Resolve duplicates",
        subtitle = "Duplicates",
        caption = "Review possible duplicate tracks and decide what to do with them.",
        ghostAction = primary,
        label = "Scan again",
        autoResolveAction = secondary,
        segments = listOf(
            SyncResolveConfidenceSegment(
                label = "Likely duplicates",
                count = displayData.highConfidenceCount,
                color = DesignColors.ContrastTheme.ContrastSecondary.tone8,
            ),
            SyncResolveConfidenceSegment(
                label = "Possible duplicates",
                count = displayData.mediumConfidenceCount,
                color = DesignColors.LightTheme.LightBackground.tone1,
            ),
            SyncResolveConfidenceSegment(
                label = "Uncertain matches",
                count = displayData.lowConfidenceCount,
                color = DesignColors.ContrastTheme.SurfaceColors.tone6,
            ),
        ),
        reviewAction = reviewAction,
        reviewLabel = statusSupportingText(data),
        emptyState = null,
        testTag = "sync-resolve-compact-card:duplicates",
        modifier = modifier,
        expanded = expanded,
        enabled = true,
    )
}

/**
 * Sums the three confidence buckets. For example, 2 + 1 + 0 gives 3, which becomes "Review 3
 * duplicates".
 */
private val ResolveDuplicatesSectionData.totalDuplicateCount: Int
    get() = highConfidenceCount + mediumConfidenceCount + lowConfidenceCount

private val ResolveDuplicatesSectionData.autoResolveButtonLabel: String
    get() = if (highConfidenceCount > 0) "Auto-resolve $highConfidenceCount" else "No likely duplicates"

/**
 * A count of 1 takes the singular form. A count of 0 or less falls back to the label without a
 * number.
 */
fun reviewButtonLabel(count: Int): String = when {
    count == 1 -> "Review 1 duplicate"
    count > 1 -> "Review $count duplicates"
    else -> "Review duplicates"
}

private fun statusSupportingText(data: ResolveDuplicatesSectionData): String? = when {
    // A background status takes precedence over settling. Scan and auto-resolve loading produce no
    // text here.
    data.backgroundMergeStatus != null -> data.backgroundMergeStatus
    data.settling -> "Looking for duplicates in the background\u2026"
    else -> null
}

/** Message describing ongoing duplicate work, or null when nothing is running. */
fun duplicatesActivityMessage(data: ResolveDuplicatesSectionData): String? = when {
    // The branch order sets the precedence: background status, then settling, then scan, then
    // auto-resolve. The status string is followed directly by the fixed sentence.
    data.backgroundMergeStatus != null ->
        "${data.backgroundMergeStatus} You can keep reviewing. The list updates when Tangle finishes."
    data.settling -> "Looking for duplicates in the background\u2026 The list updates when Tangle finishes."
    data.scanLoading -> "Scanning for duplicates\u2026 The list updates when the scan finishes."
    data.autoResolveLoading -> "Merging likely duplicates\u2026"
    else -> null
}

fun exactDuplicateProgressLabel(progress: ExactDuplicateProgress): String = when (progress) {
    ExactDuplicateProgress.Scanning -> "Looking for exact duplicates\u2026"
    is ExactDuplicateProgress.Merging ->
        "Merging exact duplicates\u2026 ${progress.merged} / ${progress.total}"
}

package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable

/**
 * One row of Resolve duplicates' list: the pair card over the pair's [comparison], picked while
 * its details show ([isDetailPane]); once decided it shows [outcomeLabel] in its actions' place.
 * While the library is busy merging, the pair's actions wait.
 */
@Composable
internal fun resolveDuplicatesPairCard(
    comparison: ResolveDuplicatesAnalysisCardData,
    isDetailPane: Boolean,
    onKeep: () -> Unit,
    onDismiss: () -> Unit,
    onMerge: () -> Unit,
    onSelectItem: () -> Unit,
    outcomeLabel: String?,
    isBusy: Boolean,
) {
    ResolveDuplicatesPairCard(
        pair = ResolveDuplicatesPair(
            ResolveDuplicatesPairTrack(comparison.first.title, comparison.first.artist, null),
            ResolveDuplicatesPairTrack(comparison.second.title, comparison.second.artist, null),
            comparison.confidencePercent,
        ),
        isActive = isDetailPane,
        onKeepSeparate = { if (!isBusy) onKeep() },
        onDismiss = { if (!isBusy) onDismiss() },
        onMerge = { if (!isBusy) onMerge() },
        onClick = onSelectItem,
        statusText = outcomeLabel,
        isSettled = outcomeLabel != null,
    )
}

package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.paging.compose.collectAsLazyPagingItems
import com.velnoro.dedupe.ui.screens.settings.LibrarySettingsViewModel
import com.velnoro.dedupe.ui.screens.settings.MergeSuggestionTrackInfo
import com.velnoro.dedupe.ui.screens.settings.MergeSuggestionUiModel
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance

/**
 * The Resolve duplicates workspace: the scan for possible duplicate tracks, and the pending pairs
 * it found, the likeliest first, each a [ResolveDuplicatesPairCard] whose actions (shown on hover
 * or once the card is picked) keep the pair separate, dismiss it or merge it. [viewModel] reads
 * the pairs and counts from the library's duplicate suggestions.
 */
@Composable
fun ResolveDuplicatesWorkArea(
    viewModel: LibrarySettingsViewModel,
    onMerge: (Long) -> Unit,
    onDismiss: (Long) -> Unit,
    onKeepSeparate: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val counts by viewModel.confidenceCounts.collectAsState()
    val scanning = viewModel.scanProgress.collectAsState().value != null
    val merging by viewModel.mergeInProgress.collectAsState()
    val pairs = viewModel.mergeSuggestions.collectAsLazyPagingItems()
    var activeId by remember { mutableStateOf<Long?>(null) }
    // The confidence group the filter bar narrows the pairs to; null shows them all.
    var group by remember { mutableStateOf<ResolveDuplicatesConfidenceGroup?>(null) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TangleButton(
                label = "Scan for duplicates",
                onClick = viewModel::startScan,
                enabled = !scanning && !merging,
                loading = scanning,
                leadingIcon = null,
                trailingIcon = null,
                modifier = Modifier.testTag("resolve-duplicates-scan-button"),
            )
            TangleButton(
                label = if (counts.high > 0) "Auto-resolve ${counts.high}" else "No likely duplicates",
                onClick = viewModel::autoMerge,
                appearance = TangleButtonAppearance.Tonal,
                enabled = counts.high > 0 && !scanning && !merging,
                loading = merging,
                leadingIcon = null,
                trailingIcon = null,
                modifier = Modifier.testTag("resolve-duplicates-auto-resolve-button"),
            )
        }
        ResolveDuplicatesFilterBar(
            ResolveDuplicatesFilterBarData(counts.high, counts.medium, counts.low, group),
            onSelect = { group = it },
            onClear = { group = null },
        )
        // The picked pair's analysis stands beside the list: the two tracks compared, what of them
        // matches and what differs, and the pair's actions.
        val active = pairs.itemSnapshotList.items.firstOrNull { it.suggestionId == activeId }
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12)) {
            ResolveDuplicatesPairsList(Modifier.weight(1f)) {
                items(pairs.itemCount, key = { pairs.peek(it)?.suggestionId ?: -it.toLong() }) { index ->
                    val item = pairs[index] ?: return@items
                    if (group != null && groupForScore(item.scorePercent) != group) return@items
                    ResolveDuplicatesPairCard(
                        pair = item.toPair(),
                        isActive = activeId == item.suggestionId,
                        onKeepSeparate = { onKeepSeparate(item.suggestionId) },
                        onDismiss = { onDismiss(item.suggestionId) },
                        onMerge = { onMerge(item.suggestionId) },
                        onClick = { activeId = item.suggestionId },
                    )
                }
            }
            if (active != null) {
                ResolveDuplicatesAnalysisCard(
                    card = buildComparison(active),
                    onCombine = { onMerge(active.suggestionId) },
                    onKeepSeparate = { onKeepSeparate(active.suggestionId) },
                    onDismiss = { onDismiss(active.suggestionId) },
                    modifier = Modifier.weight(1.5f).verticalScroll(rememberScrollState()).testTag("resolve-duplicates-analysis"),
                )
            }
        }
    }
}

private fun MergeSuggestionUiModel.toPair() = ResolveDuplicatesPair(trackA.toPairTrack(), trackB.toPairTrack(), scorePercent)

private fun MergeSuggestionTrackInfo.toPairTrack() = ResolveDuplicatesPairTrack(title, artists, coverImage)

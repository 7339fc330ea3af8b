package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.paging.compose.collectAsLazyPagingItems
import com.velnoro.dedupe.ui.screens.settings.LibrarySettingsViewModel
import com.velnoro.dedupe.ui.screens.settings.MergeSuggestionUiModel
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import org.koin.compose.koinInject

/**
 * The Resolve duplicates workspace: its context bar (the way back, the scan for possible duplicate
 * tracks, Auto-resolve, which asks first), the filter bar's confidence groups, and the pairs the
 * scan found, the likeliest first. Each pair's card is swiped toward merging or keeping it
 * separate, or its actions keep it separate, dismiss it or merge it; a decided pair keeps its
 * place with its outcome. A picked pair's analysis stands beside the list (on the phone, the pair
 * opens on its own), where a decision is undone and OK goes on to the next open pair.
 */
@Composable
fun ResolveDuplicatesWorkArea(
    viewModel: LibrarySettingsViewModel,
    onMerge: (Long) -> Unit,
    onDismiss: (Long) -> Unit,
    onKeepSeparate: (Long) -> Unit,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onUndo: (Long) -> Unit = viewModel::onUndoDismissSuggestion,
) {
    val counts by viewModel.confidenceCounts.collectAsState()
    val scanning = viewModel.scanProgress.collectAsState().value != null
    val merging by viewModel.mergeInProgress.collectAsState()
    val pairs = viewModel.mergeSuggestions.collectAsLazyPagingItems()
    val pending = pairs.itemSnapshotList.items
    val compact = LocalShellChrome.current == ShellChrome.Compact

    val outcomes = remember { mutableStateOf(emptyMap<Long, SyncResolveOutcome>()) }
    val pendingMerges = remember { mutableStateOf(emptySet<Long>()) }
    val countsByGroup = remember { mutableStateOf(emptyMap<ResolveDuplicatesConfidenceGroup, Int>()) }
    val detailsVisible = remember { mutableStateOf(false) }
    val index = remember { mutableStateOf(-1) }
    val anchorId = remember { mutableStateOf<Long?>(null) }
    val selectedItem = remember { mutableStateOf<MergeSuggestionUiModel?>(null) }
    val reviewing = remember { mutableStateOf(false) }
    val reviewedIds = remember { mutableStateOf(emptySet<Long>()) }
    val countState = remember { ResolveDuplicatesCountState() }
    var group by remember { mutableStateOf<ResolveDuplicatesConfidenceGroup?>(null) }

    // Decided pairs keep their place with their outcome after the library has settled them.
    var allItems by remember { mutableStateOf(emptyList<MergeSuggestionUiModel>()) }
    LaunchedEffect(pending, outcomes.value) {
        val byId = pending.associateBy { it.suggestionId }
        val kept = allItems.filter { it.suggestionId in byId || it.suggestionId in outcomes.value }
            .map { byId[it.suggestionId] ?: it }
        val keptIds = kept.map { it.suggestionId }.toSet()
        allItems = kept + pending.filter { it.suggestionId !in keptIds }
    }
    LaunchedEffect(counts) {
        countsByGroup.value = mapOf(
            ResolveDuplicatesConfidenceGroup.High to counts.high,
            ResolveDuplicatesConfidenceGroup.Medium to counts.medium,
            ResolveDuplicatesConfidenceGroup.Low to counts.low,
        )
    }
    // A keep separate undone (here or from its notice) puts the pair back in the list, undecided.
    LaunchedEffect(viewModel) {
        viewModel.keepSeparateUndoEvents.collect(RemoveSelectedIdCollector<Long>(reviewedIds, outcomes))
    }
    // A pair merged by a swipe waits, undoable, while it is the pair shown: it merges once another
    // pair is swiped or shown, or the workspace is left.
    val currentOnMerge by rememberUpdatedState(onMerge)
    val mergeWaitingBut = { id: Long? ->
        (pendingMerges.value - setOfNotNull(id)).forEach {
            pendingMerges.value -= it
            currentOnMerge(it)
        }
    }
    val scheduleMerge = rememberUpdatedState<(Long) -> Unit> { mergeWaitingBut(it) }
    LaunchedEffect(anchorId.value) { mergeWaitingBut(anchorId.value) }
    DisposableEffect(Unit) { onDispose { mergeWaitingBut(null) } }

    val candidates = allItems.filter { group == null || it.confidenceGroup() == group }
    val selectedEntry = if (detailsVisible.value) allItems.firstOrNull { it.suggestionId == anchorId.value } else null
    SideEffect {
        selectedItem.value = selectedEntry
        index.value = candidates.indexOfFirst { it.suggestionId == selectedEntry?.suggestionId }
    }
    // OK goes on to the next pair still open, or back to the list after the last.
    val next = {
        val from = index.value
        val following = candidates.drop(from + 1) + candidates.take(from.coerceAtLeast(0))
        val open = following.firstOrNull { it.suggestionId !in outcomes.value }
        if (open == null) detailsVisible.value = false else show(open, candidates, index, anchorId, selectedItem)
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12)) {
        val openPair = selectedEntry?.takeIf { compact }?.let {
            ResolveDuplicatesOpenPair(index.value + 1, candidates.size) { detailsVisible.value = false }
        }
        ResolveDuplicatesContextBar(
            counts.high, scanning, merging, countState, onBack, viewModel::startScan,
            reviewedIds.value.size, pending.size, ResolveDuplicatesDetailState(openPair),
        )
        countState.count?.let {
            AutoResolveDuplicatesDialog(it, dismissAction(countState)) {
                countState.clearCount()
                viewModel.autoMerge()
            }
        }
        if (compact && selectedEntry != null) {
            val outcome = outcomes.value[selectedEntry.suggestionId]
            // The phone's pair plays each of its tracks from its title.
            CompositionLocalProvider(LocalResolveDuplicatesPlayback provides rememberResolveDuplicatesPlayback(koinInject())) {
            CompactDuplicatePairCard(
                pair = selectedEntry,
                index = index.value + 1,
                total = candidates.size,
                outcome = outcome,
                onBack = { detailsVisible.value = false },
                onKeepSeparate = KeepSeparateAction(
                    selectedEntry, onKeepSeparate, selectedEntry, allItems, outcomes, detailsVisible, candidates,
                    countsByGroup, index, anchorId, selectedItem,
                ),
                onDismiss = DismissOutcomeAction(
                    selectedEntry, onDismiss, selectedEntry, allItems, outcomes, detailsVisible, candidates,
                    countsByGroup, index, anchorId, selectedItem,
                ),
                onMerge = MergeAction(
                    selectedEntry, onMerge, selectedEntry, allItems, outcomes, detailsVisible, candidates,
                    countsByGroup, index, anchorId, selectedItem,
                ),
                onSwipeMerge = {
                    startResolve(
                        outcomes, pendingMerges, scheduleMerge, selectedEntry, allItems, detailsVisible, candidates,
                        countsByGroup, index, anchorId, selectedItem, selectedEntry.suggestionId,
                    )
                },
                onOkAndNext = next,
                bulkButtonLabel = null,
                onBulkButtonClick = {},
                modifier = Modifier.weight(1f),
                showHeader = openPair == null,
            )
            }
            return@Column
        }
        ResolveDuplicatesFilterBar(
            ResolveDuplicatesFilterBarData(
                countsByGroup.value[ResolveDuplicatesConfidenceGroup.High] ?: 0,
                countsByGroup.value[ResolveDuplicatesConfidenceGroup.Medium] ?: 0,
                countsByGroup.value[ResolveDuplicatesConfidenceGroup.Low] ?: 0,
                group,
            ),
            onSelect = { group = it },
            onClear = { group = null },
        )
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12)) {
            ResolveDuplicatesPairsList(Modifier.weight(1f, fill = false)) {
                items(
                    candidates.size,
                    key = { candidates[it].suggestionId },
                    contentType = IndexedItemMapper(NullResultFunction(), candidates),
                    itemContent = { LazyResolveItemContent(
                        candidates, !merging, scanning || merging, onKeepSeparate, scheduleMerge, candidates,
                        selectedEntry, allItems, outcomes, pendingMerges, detailsVisible, countsByGroup, index,
                        anchorId, selectedItem, onDismiss, onMerge, reviewing, reviewedIds,
                    )(this, it) },
                )
            }
            if (!compact && selectedEntry != null) {
                val outcome = outcomes.value[selectedEntry.suggestionId]
                val swiped = selectedEntry.suggestionId in pendingMerges.value
                ResolveDuplicatesAnalysisCard(
                    card = buildComparison(selectedEntry),
                    onCombine = MergeAction(
                        selectedEntry, onMerge, selectedEntry, allItems, outcomes, detailsVisible, candidates,
                        countsByGroup, index, anchorId, selectedItem,
                    ),
                    onKeepSeparate = KeepSeparateAction(
                        selectedEntry, onKeepSeparate, selectedEntry, allItems, outcomes, detailsVisible, candidates,
                        countsByGroup, index, anchorId, selectedItem,
                    ),
                    onDismiss = DismissOutcomeAction(
                        selectedEntry, onDismiss, selectedEntry, allItems, outcomes, detailsVisible, candidates,
                        countsByGroup, index, anchorId, selectedItem,
                    ),
                    modifier = Modifier.weight(1.5f).verticalScroll(rememberScrollState()).testTag("resolve-duplicates-analysis"),
                    undoLabel = outcome?.let { outcomeDetail(it) },
                    onUndo = if (swiped) {
                        undoSwipeMergeAction(allItems, candidates, pendingMerges, outcomes, index, anchorId, selectedItem, countsByGroup)
                    } else {
                        {
                            onUndo(selectedEntry.suggestionId)
                            reopen(selectedEntry, outcomes, countsByGroup)
                        }
                    },
                    onUndoDismiss = next,
                    canUndo = swiped || outcome?.isSettled == true,
                )
            }
        }
    }
}

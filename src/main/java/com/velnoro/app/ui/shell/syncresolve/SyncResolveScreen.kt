package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.velnoro.dedupe.ui.screens.settings.LibrarySettingsViewModel
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.sync.SyncState
import org.koin.mp.KoinPlatform
import org.koin.compose.koinInject
import com.velnoro.p3.domain.core.Source
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.LocalShellHostState
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.p3.domain.sync.SyncSnapshotView
import com.velnoro.p3.domain.sync.merge.MergeReport
import com.velnoro.p3.ui.screens.mergedialog.SyncMergeViewModel
import com.velnoro.p3.ui.shell.syncresolve.SyncResolveWorkArea

/**
 * The Sync & resolve workspace, as SyncResolveWorkArea lays it out over the services: each source's sync status from the sync engine ([buildItems]'s
 * rows in the sources table), where the user syncs all sources or one, stops a running sync, and
 * resumes or retries one that broke off; below it the duplicates' section ([ResolveDuplicatesSection]
 * over the library's merge suggestions), where a scan finds them, the likely ones are merged at once
 * after [AutoResolveDuplicatesDialog], and [onReviewDuplicates] opens their review; then the lists that
 * look alike on several sources ([CombineListsSection]), combined likewise after [AutoResolveMatchesDialog],
 * whose review [onReviewCombine] opens. A sync waiting
 * for its review shows [SyncReviewDialog] over it, whose decisions the sync then applies. On the phone a review takes
 * the work area's place: a sync's, or the change review ([ChangeReviewDialog]) that the Sync tab's Review changes opens.
 */
@Composable
fun SyncResolveScreen(modifier: Modifier = Modifier, onReviewDuplicates: () -> Unit = {}, onReviewCombine: () -> Unit = {}) {
    val syncService = koinInject<BackgroundSyncService>()
    val sources by syncService.sourceInfos.collectAsState()
    val syncStates by syncService.syncStates.collectAsState()
    val duplicates = koinInject<LibrarySettingsViewModel>()
    val counts by duplicates.confidenceCounts.collectAsState()
    val scanning by duplicates.isScanning.collectAsState()
    val merging by duplicates.mergeInProgress.collectAsState()
    val lastScan by duplicates.lastScanTime.collectAsState()
    val suggestions = koinInject<CombineSuggestionsController>()
    LaunchedEffect(suggestions) { suggestions.start() }
    val combineState by suggestions.state.collectAsState()
    // Kept while the screen shows: on the phone, whose tabs stay composed, while the Sync tab is the one shown.
    var dismissed by remember(LocalShellHostState.current?.navState?.selectedTab) { mutableStateOf(emptySet<Source>()) }
    // A sync that waits for its review (the Library's Review changes badge leads here) opens it, until it is dismissed.
    val review = syncStates.values.filterIsInstance<SyncState.CancelledState>().firstOrNull { it.playlists.isNotEmpty() && it.source !in dismissed }
    val compact = LocalShellChrome.current == ShellChrome.Compact
    val changeReview = koinInject<ChangeReviewOpener>()
    val changes by changeReview.uiState.collectAsState()
    // On the phone a review shows in the work area's place: the change review that the Sync tab's Review changes opens, or a sync's.
    if (!compact || (review == null && !changes.hasRequest)) SyncResolveWorkArea(
        sources = sources,
        syncStates = syncStates,
        selected = syncService.combinedListSyncSources.collectAsState().value,
        onSourceRemove = syncService::stopSync,
        onSourceSync = syncService::startSync,
        duplicateState = ResolveDuplicatesSectionData(counts.high, counts.medium, counts.low, scanning, merging, lastScannedAt = lastScan),
        onFindDuplicates = duplicates::startScan,
        onConfirmDuplicates = duplicates::autoMerge,
        onReviewDuplicates = onReviewDuplicates,
        combineState = combineState,
        onFindCombineSuggestions = suggestions::scan,
        onReviewCombineSuggestions = onReviewCombine,
        onConfirmCombine = suggestions::combineStrongMatches,
        // The phone's Review changes opens the change review of the sources' waiting changes.
        onChangeSet = { changeReview.open(it) {} },
        modifier = modifier,
    )
    if (compact && changes.hasRequest) {
        ChangeReviewDialog(changeReview)
    } else if (review != null) {
        val koin = KoinPlatform.getKoin()
        SyncReviewDialog(
            source = review.source,
            list = review.playlists,
            mergeReport = MergeReport(review.source.displayName),
            createViewModel = { koin.get<SyncMergeViewModel>() },
            onConfirm = { decisions -> syncService.start(review.source, decisions as SyncSnapshotView.Mode) },
            onDismiss = { dismissed = dismissed + review.source },
        )
    }
}

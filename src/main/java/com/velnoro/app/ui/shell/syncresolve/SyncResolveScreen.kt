package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.dedupe.ui.screens.settings.LibrarySettingsViewModel
import com.velnoro.p3.domain.core.DeviceProfile
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.SourceFilter
import com.velnoro.p3.platform.sync.SyncState
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.koin.compose.getKoin
import org.koin.compose.koinInject
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.SyncSnapshotView
import com.velnoro.p3.domain.sync.merge.MergeReport
import com.velnoro.p3.ui.screens.mergedialog.SyncMergeViewModel

/**
 * The Sync & resolve workspace: each source's sync status from the sync engine ([buildItems]'s
 * rows in the sources table), where the user syncs all sources or one, stops a running sync, and
 * resumes or retries one that broke off; below it the duplicates' section ([ResolveDuplicatesSection]
 * over the library's merge suggestions), where a scan finds them, the likely ones are merged at once
 * after [AutoResolveDuplicatesDialog], and [onReviewDuplicates] opens their review; then the lists that
 * look alike on several sources ([CombineListsSection]), combined likewise after [AutoResolveMatchesDialog],
 * whose review [onReviewCombine] opens. A sync waiting
 * for its review shows [SyncReviewDialog] over it, whose decisions the sync then applies.
 */
@Composable
fun SyncResolveScreen(modifier: Modifier = Modifier, onReviewDuplicates: () -> Unit = {}, onReviewCombine: () -> Unit = {}) {
    val syncService = koinInject<BackgroundSyncService>()
    val sources by syncService.sourceInfos.collectAsState()
    val syncStates by syncService.syncStates.collectAsState()
    var now by remember { mutableStateOf(Clock.System.now()) }
    // Relative sync times ("5 minutes ago") move on once a minute.
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(60_000L)
            now = Clock.System.now()
        }
    }
    // The syncs running or waiting for review here are the ones the table shows as active.
    val running = syncStates.filterValues { it is SyncState.Completed || it is SyncState.CancelledState }.keys
    val rows = buildItems(
        sourceInfoById = sources,
        syncStates = syncStates,
        connectingSources = syncService.combinedListSyncSources.collectAsState().value,
        nowInstant = now,
        deviceProfile = DeviceProfile.current(),
        playlistFolderResolutionSupported = true,
        restoringChanges = false,
        reauthRequirements = null,
        targetFilter = SourceFilter(sourceIds = running.mapTo(HashSet()) { it.id }),
    )
    val duplicates = koinInject<LibrarySettingsViewModel>()
    val counts by duplicates.confidenceCounts.collectAsState()
    val scanning by duplicates.isScanning.collectAsState()
    val merging by duplicates.mergeInProgress.collectAsState()
    val lastScan by duplicates.lastScanTime.collectAsState()
    // The likely pairs' count the confirmation asks about; null while it is closed.
    var pendingReview by remember { mutableStateOf<Int?>(null) }
    val suggestions = koinInject<CombineSuggestionsController>()
    LaunchedEffect(suggestions) { suggestions.start() }
    val combineState by suggestions.state.collectAsState()
    var combinePrompt by remember { mutableStateOf(false) }
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
    ) {
        renderSyncSources(
            list = rows,
            onSyncAll = syncService::startSyncAll,
            syncAllEnabled = rows.isNotEmpty(),
            isSyncing = rows.any { isSyncInProgress(it.status, compactChrome = false) },
            onIgnore = syncService::startSync,
            onNote = syncService::stopSync,
            onRemove = syncService::startSync,
            modifier = Modifier.testTag("sync-resolve:sources"),
        )
        ResolveDuplicatesSection(
            ResolveDuplicatesSectionData(counts.high, counts.medium, counts.low, scanning, merging, lastScannedAt = lastScan),
            duplicates::startScan,
            { pendingReview = counts.high },
            onReviewDuplicates,
        )
        // The lists that look like one playlist on several sources: Auto-resolve asks first, then combines the strong ones.
        CombineListsSection(combineState, suggestions::scan, onReviewCombine, onAutoResolve = { combinePrompt = true })
    }
    // A sync that waits for its review (the Library's Review changes badge leads here) opens it, until it is dismissed.
    var dismissed by remember { mutableStateOf(emptySet<Source>()) }
    val review = syncStates.values.filterIsInstance<SyncState.CancelledState>().firstOrNull { it.playlists.isNotEmpty() && it.source !in dismissed }
    if (review != null) {
        val koin = getKoin()
        SyncReviewDialog(
            source = review.source,
            list = review.playlists,
            mergeReport = MergeReport(review.source.displayName),
            createViewModel = { koin.get<SyncMergeViewModel>() },
            onConfirm = { decisions -> syncService.start(review.source, decisions as SyncSnapshotView.Mode) },
            onDismiss = { dismissed = dismissed + review.source },
        )
    }
    pendingReview?.let { count ->
        AutoResolveDuplicatesDialog(count, { pendingReview = null }) {
            pendingReview = null
            duplicates.autoMerge()
        }
    }
    // Checked again, so the prompt goes once the strong matches are gone.
    if (combinePrompt && combineState.countHighConfidence() > 0) {
        AutoResolveMatchesDialog(combineState.countHighConfidence(), { combinePrompt = false }) {
            combinePrompt = false
            suggestions.combineStrongMatches()
        }
    }
}

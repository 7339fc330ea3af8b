/*
 * Composes the sync-and-resolve screen from source, sync-state, duplicate and combine data, and
 * picks a compact tab layout or a wide, two-way scrolling flow layout from the current shell
 * chrome. Both layouts share the rows built by buildItems against a clock refreshed each minute,
 * and flags derived from those rows decide which bulk sync controls are enabled. Review and find
 * actions go straight to the caller's callbacks. The two confirmation dialogs for auto-resolving
 * high-confidence duplicates and combine matches live in local remembered state, and they call
 * their confirm callbacks only after the user accepts.
 */
package com.velnoro.p3.ui.shell.syncresolve

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.app.ui.shell.syncresolve.*
import com.velnoro.p3.domain.core.DeviceProfile
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.SourceFilter
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.domain.sync.TableFilter
import com.velnoro.p3.platform.sync.SourceSyncState
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.components.HorizontalScrollbar
import com.velnoro.p3.ui.designsystem.components.verticalScrollbar
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.theme.LocalDetailedRows
import com.velnoro.p3.ui.designsystem.theme.Palette
import com.velnoro.p3.ui.designsystem.theme.sizes.LayoutSizes
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Every parameter defaults to an empty or no-op value, so the screen renders with no arguments.
 * All state is hoisted to the caller except the clock and the two dialog flags.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalTime::class)
@Composable
fun SyncResolveWorkArea(
    sources: Map<Source, SourceInfo> = emptyMap(),
    syncStates: Map<Source, SourceSyncState> = emptyMap(),
    selected: Set<Source> = emptySet(),
    filter: TableFilter = TableFilter.default(),
    expanded: Map<String, Boolean>? = null,
    scanning: Boolean = false,
    options: SyncResolveCallbacks? = null,
    onBack: () -> Unit = {},
    onSourceTap: (Source) -> Unit = {},
    onSourceOpen: (Source) -> Unit = {},
    onSourceRemove: (Source) -> Unit = {},
    onKindSelect: (SourceKind) -> Unit = {},
    onSourceSync: (Source) -> Unit = {},
    duplicateState: ResolveDuplicatesSectionData = ResolveDuplicatesSectionData(0, 0, 0),
    onFindDuplicates: () -> Unit = {},
    onConfirmDuplicates: () -> Unit = {},
    onReviewDuplicates: () -> Unit = {},
    combineState: CombineSuggestionsState = CombineSuggestionsState(),
    onFindCombineSuggestions: () -> Unit = {},
    onReviewCombineSuggestions: () -> Unit = {},
    onConfirmCombine: () -> Unit = {},
    onChangeSet: (ChangeReviewRequest) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val spacing = AppTheme.spacing
    // Only ShellChrome.Compact selects the compact branch; any other chrome value takes the wide
    // layout.
    val compactChrome = LocalShellChrome.current == ShellChrome.Compact
    // The vertical state feeds the outer Box's scrollbar in both branches, but it is attached to a
    // scroll container only in the wide branch.
    val horizontalScroll = rememberScrollState()
    val verticalScroll = rememberScrollState()
    // Remembered so it survives recomposition, and seeded with the current instant so the first
    // frame does not wait a minute for a value.
    var now by remember { mutableStateOf(Clock.System.now()) }
    // Refreshes the reference time once a minute so relative timestamps stay current.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it starts once; isActive ends the loop when the
        // coroutine is cancelled as the composable leaves composition.
        while (isActive) {
            delay(60_000L)
            now = Clock.System.now()
        }
    }
    // The syncs that ended or wait for review are the ones the table shows as active.
    val sourceRows =
        buildItems(
            sources,
            syncStates,
            selected,
            now,
            DeviceProfile.current(),
            true,
            scanning,
            null,
            SourceFilter(sourceIds = syncStates.filterValues { it is SyncState.Completed || it is SyncState.CancelledState }.keys.mapTo(HashSet()) { it.id }),
        )
    // Sync all syncs each row's sources, as each row's own sync does.
    val syncAll = { sourceRows.flatMap(::allSources).forEach(onSourceSync) }
    val detailedRows = LocalDetailedRows.current
    // AwaitingReview counts as busy here, so a single source waiting on review disables Sync all
    // in the wide layout and feeds canSyncAll in the compact one.
    val anySyncing =
        sourceRows.any {
            it.status.status == SyncSourceStatus.Syncing ||
                it.status.status == SyncSourceStatus.Connecting ||
                it.status.status == SyncSourceStatus.AwaitingReview
        }
    // This is narrower than anySyncing: only Syncing and Connecting count, so a row awaiting
    // review does not set the isSyncing indicator.
    val anyActive =
        sourceRows.any { it.status.status == SyncSourceStatus.Syncing || it.status.status == SyncSourceStatus.Connecting }
    // False while scanning. Otherwise at least one row must be neither a File source nor
    // SyncsElsewhere; rows made up of one File source and one SyncsElsewhere source give false.
    val anySyncable =
        !scanning &&
            sourceRows.any { it.connectedSource !is Source.File && it.actions != SyncSourceActionState.SyncsElsewhere }
    // Reads the raw sources map rather than the rows. Disabled and Tangle sources do not count,
    // and an empty map gives false, which hides the duplicate and combine sections in the wide
    // layout.
    val hasEnabledSources = sources.values.any { it.status != SourceStatus.Disabled && it.source !is Source.Tangle }
    // Null keeps the duplicates dialog hidden; a non-null value is the count that dialog shows.
    var pendingReview by remember { mutableStateOf<Int?>(null) }
    var suggestionPromptVisible by remember { mutableStateOf(false) }
    BoxWithConstraints(
        modifier = modifier.fillMaxSize().background(Palette.surface.base.background),
    ) {
        val horizontalPadding = if (compactChrome) spacing.space12 else spacing.space24
        val minContentWidth = LayoutSizes.minContentWidth
        // Padding is subtracted from both sides. For example, a 600dp maxWidth with 24dp padding
        // leaves 552dp; if the minimum were 700dp, contentWidth would be 700 + 48 = 748dp, and the
        // extra 148dp scrolls horizontally.
        val availableWidth = maxWidth - horizontalPadding * 2
        // Wide layouts never shrink below the minimum content width; they scroll horizontally instead.
        val contentWidth =
            if (compactChrome) maxWidth else maxOf(availableWidth, minContentWidth) + horizontalPadding * 2
        // The vertical scrollbar is shown only when there is something to scroll, that is, when
        // maxValue > 0.
        Box(
            modifier = Modifier.fillMaxSize().verticalScrollbar(verticalScroll, verticalScroll.maxValue > 0),
        ) {
            if (compactChrome) {
                // The compact layout builds its own entries from the raw maps instead of reusing
                // sourceRows.
                val compactEntries = compactSyncChangeSources(sources, syncStates, scanning)
                val reviewItems = compactSyncReviewCards(compactEntries, duplicateState, combineState)
                val summary = compactSyncNothingToReview(reviewItems, hasEnabledSources, duplicateState, combineState, now)
                val changeCount = compactEntries.sumOf { it.changes }
                // Adds pending changes, all three duplicate confidence tiers and every combine
                // suggestion; for example, 3 changes + 2 high + 1 medium + 0 low + 4 suggestions
                // gives 10.
                val reviewCount =
                    changeCount +
                        duplicateState.highConfidenceCount +
                        duplicateState.mediumConfidenceCount +
                        duplicateState.lowConfidenceCount +
                        combineState.suggestions.size
                val reviewAvailable = canSyncAll(sourceRows, anySyncing)
                // Arguments are positional: the first lambda handles a tap on a review card, and
                // the second starts the matching search.
                CompactSyncTab(
                    sourceRows,
                    reviewItems,
                    reviewCount,
                    anySyncable,
                    reviewAvailable,
                    syncAll,
                    { kind ->
                        when (kind) {
                            CompactSyncReviewKind.Changes -> {
                                // One request carries the source of every compact entry, so all
                                // changes are reviewed together.
                                onChangeSet(ChangeReviewRequest(compactEntries.map { it.source }))
                            }
                            CompactSyncReviewKind.Duplicates -> {
                                onReviewDuplicates()
                            }
                            CompactSyncReviewKind.Combine -> {
                                onReviewCombineSuggestions()
                            }
                        }
                    },
                    { kind ->
                        when (kind) {
                            // Changes have no follow-up action from this entry point.
                            CompactSyncReviewKind.Changes -> {}
                            CompactSyncReviewKind.Duplicates -> {
                                onFindDuplicates()
                            }
                            CompactSyncReviewKind.Combine -> {
                                onFindCombineSuggestions()
                            }
                        }
                    },
                    onToggleSource = onSourceSync,
                    onRemoveSource = onSourceRemove,
                    onResolveSource = onSourceSync,
                    onSourceKind = onKindSelect,
                    onOpenSource = onSourceOpen,
                    reduceMotion = LocalReduceMotion.current,
                    summary = summary,
                    onSummaryAction = { kinds ->
                        if (CompactSyncReviewKind.Duplicates in kinds) {
                            // Kinds can hold both values; each one starts its own search,
                            // duplicates first.
                            onFindDuplicates()
                        }
                        if (CompactSyncReviewKind.Combine in kinds) {
                            onFindCombineSuggestions()
                        }
                    },
                    callbacks = options,
                )
            } else {
                // Each scroll on its own node: on one node the horizontal scroll's ScrollBy action
                // hid the vertical one, so a scroll-to request never reached the lower sections.
                Box(modifier = Modifier.fillMaxSize().horizontalScroll(horizontalScroll)) {
                // The vertical scroll is nested inside the horizontal one, so the tall content
                // scrolls on both axes.
                Box(modifier = Modifier.fillMaxSize().verticalScroll(verticalScroll)) {
                    // The fixed width makes the FlowRow wrap at contentWidth rather than at the
                    // viewport, and the padding is applied inside that width.
                    FlowRow(
                        modifier = Modifier.width(contentWidth).padding(spacing.space24),
                        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
                        verticalArrangement = Arrangement.spacedBy(spacing.space12),
                    ) {
                        // Sync all is enabled only when no row is busy and at least one row can
                        // sync.
                        renderSyncSources(
                            list = sourceRows,
                            onSyncAll = syncAll,
                            syncAllEnabled = !anySyncing && anySyncable,
                            isSyncing = anyActive,
                            onIgnore = onSourceSync,
                            onNote = onSourceRemove,
                            onRemove = onSourceSync,
                            onSelectKind = onKindSelect,
                            onLink = onSourceOpen,
                            modifier = Modifier.testTag("sync-resolve:sources"),
                        )
                        if (hasEnabledSources) {
                            // The third argument snapshots the high-confidence count at tap time
                            // and opens the duplicates dialog with it.
                            ResolveDuplicatesSection(
                                duplicateState,
                                onFindDuplicates,
                                { pendingReview = duplicateState.highConfidenceCount },
                                onReviewDuplicates,
                            )
                            // Auto-resolve opens its prompt only when at least one high-confidence
                            // suggestion exists.
                            CombineListsSection(
                                combineState,
                                onFindCombineSuggestions,
                                onReviewCombineSuggestions,
                                onAutoResolve = {
                                    if (combineState.countHighConfidence() > 0) {
                                        suggestionPromptVisible = true
                                    }
                                },
                            )
                        }
                    }
                }
                }
                // Placed in the outer Box rather than the scrolling ones, so the scrollbar stays
                // pinned to the bottom edge while the content moves.
                HorizontalScrollbar(
                    horizontalScroll,
                    horizontalScroll.maxValue > 0,
                    Modifier.align(Alignment.BottomCenter),
                )
            }
        }
        // Declared after the content so the dialog draws above it; dismissing simply clears the
        // count.
        pendingReview?.let { count ->
            AutoResolveDuplicatesDialog(
                count,
                { pendingReview = null },
                {
                    // Cleared before the callback, so the dialog closes on the next recomposition
                    // whatever onConfirmDuplicates does.
                    pendingReview = null
                    onConfirmDuplicates()
                },
            )
        }
        // The count is rechecked on each recomposition. If it falls to zero while the flag is
        // true, the dialog disappears without clearing the flag, and it returns if the count rises
        // again.
        if (suggestionPromptVisible && combineState.countHighConfidence() > 0) {
            AutoResolveMatchesDialog(
                combineState.countHighConfidence(),
                { suggestionPromptVisible = false },
                {
                    // The flag is reset before onConfirmCombine runs, in the same way as the
                    // duplicates dialog.
                    suggestionPromptVisible = false
                    onConfirmCombine()
                },
            )
        }
    }
}

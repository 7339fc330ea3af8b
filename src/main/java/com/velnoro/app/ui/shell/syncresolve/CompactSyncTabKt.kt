/*
 * Turns source info, per-source sync states, duplicate-scan state and combine-suggestion state
 * into plain models, then draws them as the compact Sync tab. compactSyncChangeSources builds the
 * per-source pending list that compactSyncReviewCards takes as input. compactSyncNothingToReview
 * reads those cards to decide whether a summary row appears. reviewSummaryLine feeds the
 * large-title subtitle, and canSyncAll yields a flag a caller can pass to CompactSyncTab. Besides
 * header-collapse and scroll state, the only state CompactSyncTab keeps is a saveable set of
 * expanded group names; every user action leaves through its callback parameters.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.modifier.tangleClickable
import com.velnoro.p3.ui.designsystem.theme.color.status.StatusColors
import com.velnoro.player.ui.shell.compact.CompactCollapsingPage
import com.velnoro.player.ui.shell.compact.CompactPlatformLargeTitle
import com.velnoro.player.ui.shell.compact.CompactPlatformTopBar
import com.velnoro.player.ui.shell.compact.rememberCompactCollapsingHeaderState
import com.velnoro.app.ui.shell.compact.library.CompactSectionHeader
import com.velnoro.app.ui.shell.compact.library.LibraryColors
import com.velnoro.app.ui.shell.compact.library.LibraryIcons
import com.velnoro.p3.ui.shell.compact.refresh.relativeTime
import com.velnoro.mobile.ui.shell.host.LocalShellBottomInset
import kotlin.time.Instant

// Row states that "Sync all" cannot act on.
private val nonActionableStates: Set<SyncSourceActionState> = setOf(
    SyncSourceActionState.AccountDisconnected,
    SyncSourceActionState.SyncsElsewhere,
    SyncSourceActionState.Restoring,
)

/**
 * Counts how many of the three values are strictly greater than zero; for example (3, 0, -2) gives
 * 1 and (1, 1, 1) gives 3.
 */
fun countPositive(first: Int, second: Int, third: Int): Int =
    listOf(first, second, third).count { it > 0 }

/**
 * Lists each source that has pending changes, with its display name and count, as input for the
 * Changes review card.
 */
fun compactSyncChangeSources(
    sources: Map<Source, SourceInfo>,
    syncStates: Map<Source, SyncState>,
    suppressed: Boolean,
): List<CompactSyncPendingSource> {
    // When suppressed, the result is empty whatever the counts are, so compactSyncReviewCards then
    // builds no Changes card from it.
    if (suppressed) return emptyList()
    // Disabled sources and Tangle sources are dropped before counting, and a source missing from
    // syncStates is passed to pendingChangesFor with a null state. The final sort uses the
    // lowercased name, so "alpha" and "Beta" sort as alpha, Beta rather than by case.
    return sources.values
        .filter { it.status != SourceStatus.Disabled && it.source !is Source.Tangle }
        .mapNotNull { info ->
            val count = pendingChangesFor(info, syncStates[info.source])
            // Only positive counts produce an entry; a zero or negative count drops the source.
            if (count > 0) CompactSyncPendingSource(info.source, info.source.displayName, count) else null
        }
        .sortedBy { it.name.lowercase() }
}

/**
 * Builds up to three cards in a fixed order, Changes, then Duplicates, then Combine, each added
 * only when its own condition holds.
 */
fun compactSyncReviewCards(
    changes: List<CompactSyncPendingSource>,
    duplicates: ResolveDuplicatesSectionData,
    combine: CombineSuggestionsState,
): List<CompactSyncReviewCardUiModel> = buildList {
    val totalChanges = changes.sumOf { it.changes }
    // totalChanges is the sum over all listed sources, so one source with 2 changes and another
    // with 1 gives 3.
    if (totalChanges > 0) {
        // The name text depends on how many sources are listed: one gives its name, two gives "A
        // and B", and three or more gives a count such as "3 sources".
        val names = when (changes.size) {
            1 -> changes.single().name
            2 -> changes.joinToString(" and ") { it.name }
            else -> "${changes.size} sources"
        }
        // With sources A (2) and B (1), the subtitle reads "A and B · 3 changes waiting"; a total
        // of exactly 1 switches to the singular "change".
        add(
            CompactSyncReviewCardUiModel(
                CompactSyncReviewKind.Changes,
                "Review changes",
                "$names \u00b7 $totalChanges ${if (totalChanges == 1) "change" else "changes"} waiting",
            )
        )
    }

    // pairCount adds the high, medium and low confidence counts, so 2 + 1 + 0 gives 3 pairs.
    val pairCount = duplicates.highConfidenceCount + duplicates.mediumConfidenceCount + duplicates.lowConfidenceCount
    // The card also appears while a scan is loading with no pairs yet, so the user sees the scan
    // is running.
    if (pairCount > 0 || duplicates.scanLoading) {
        // A background merge status wins; otherwise a settling scan gets a fixed background
        // message; otherwise status stays null and the counts are shown.
        val status = duplicates.backgroundMergeStatus
            ?: if (duplicates.settling) "Looking for duplicates in the background\u2026" else null
        // With 5 pairs of which 2 are high confidence, this gives "5 pairs · 2 likely"; with no
        // high-confidence pairs the second part is dropped, giving "5 pairs".
        val counts = listOfNotNull(
            "$pairCount ${if (pairCount == 1) "pair" else "pairs"}",
            "${duplicates.highConfidenceCount} likely".takeIf { duplicates.highConfidenceCount > 0 },
        ).joinToString(" \u00b7 ")
        // The subtitle prefers status, then the searching text when there are no pairs yet, then
        // the counts. The flag after the subtitle is true only with no status and at least one
        // pair. The rescan model gets an idle flag (not scanning, not auto-resolving, no status)
        // plus the scan-loading flag.
        add(
            CompactSyncReviewCardUiModel(
                CompactSyncReviewKind.Duplicates,
                "Duplicates",
                status ?: ("Looking for duplicates\u2026".takeIf { pairCount == 0 } ?: counts),
                status == null && pairCount > 0,
                CompactSyncRescanUiModel(
                    !duplicates.scanLoading && !duplicates.autoResolveLoading && status == null,
                    duplicates.scanLoading,
                ),
            )
        )
    }

    // The card is shown when there are suggestions or a scan is running, even if no lists have
    // been found yet.
    if (combine.suggestions.isNotEmpty() || combine.scanning) {
        // listCount sums the lists inside every suggestion, so two suggestions of 2 and 3 lists
        // give "5 lists look the same".
        val listCount = combine.suggestions.sumOf { it.lists.size }
        // Background analysis only counts while no foreground scan runs; a running scan takes the
        // other subtitle branches.
        val inBackground = combine.analysing && !combine.scanning
        // Subtitle order is background text, then searching text when listCount is 0, then the
        // list count. The flag after the subtitle needs both no background analysis and a
        // non-empty suggestion list, and the rescan model is idle only when neither scanning nor
        // auto-combining.
        add(
            CompactSyncReviewCardUiModel(
                CompactSyncReviewKind.Combine,
                "Combine suggestions",
                if (inBackground) {
                    "Looking for matches in the background\u2026"
                } else if (listCount == 0) {
                    "Looking for matches\u2026"
                } else {
                    "$listCount lists look the same"
                },
                !inBackground && combine.suggestions.isNotEmpty(),
                CompactSyncRescanUiModel(!combine.scanning && !combine.autoCombining, combine.scanning),
            )
        )
    }
}

/**
 * Returns the summary row model shown under "To review", or null when the row should not appear.
 */
fun compactSyncNothingToReview(
    cards: List<CompactSyncReviewCardUiModel>,
    showSummary: Boolean,
    duplicates: ResolveDuplicatesSectionData,
    combine: CombineSuggestionsState,
    now: Instant,
): CompactSyncNothingToReviewUiModel? {
    // Null when the caller turns the summary off; nothing else is checked then.
    if (!showSummary) return null
    // A Duplicates card already covers duplicates, so no summary is built beside it.
    if (cards.any { it.kind == CompactSyncReviewKind.Duplicates }) return null
    val nothingToReview = cards.isEmpty()
    // With no cards at all, the summary covers both duplicate and combine scans; with other cards
    // present (Changes or Combine), it covers only duplicates.
    val kinds = if (nothingToReview) {
        listOf(CompactSyncReviewKind.Duplicates, CompactSyncReviewKind.Combine)
    } else {
        listOf(CompactSyncReviewKind.Duplicates)
    }
    // Collects the last-scanned time of each covered kind and drops kinds never scanned; the
    // Changes branch yields null and is dropped.
    val scannedAt = kinds.mapNotNull { kind ->
        when (kind) {
            CompactSyncReviewKind.Duplicates -> duplicates.lastScannedAt
            CompactSyncReviewKind.Combine -> combine.lastScannedAt
            CompactSyncReviewKind.Changes -> null
        }
    }
    // Kinds that are idle and can be scanned again.
    val scannable = kinds.filter { kind ->
        when (kind) {
            // Duplicates count as scannable only when no scan, auto-resolve, background merge
            // status or settling is active, the same idle test used for its card plus the settling
            // check.
            CompactSyncReviewKind.Duplicates -> !duplicates.scanLoading && !duplicates.autoResolveLoading &&
                duplicates.backgroundMergeStatus == null && !duplicates.settling
            // Combine is scannable only when neither scanning nor auto-combining.
            CompactSyncReviewKind.Combine -> !combine.scanning && !combine.autoCombining
            // Changes is never in kinds here; this branch only makes the when exhaustive and would
            // exclude it anyway.
            CompactSyncReviewKind.Changes -> false
        }
    }
    // The title says "Nothing to review" only when there were no cards; otherwise it narrows to
    // "No duplicates".
    val title = if (nothingToReview) "Nothing to review" else "No duplicates"
    // minOrNull picks the oldest of the covered scans, so if duplicates were scanned recently but
    // combine long ago, the older time is shown. With no times at all the subtitle is "Never
    // scanned".
    val subtitle = scannedAt.minOrNull()?.let { "Last scanned " + relativeTime(it, now) } ?: "Never scanned"
    // The scannable kinds become the set the scan button sends back, and the button is enabled
    // only when that set is non-empty.
    return CompactSyncNothingToReviewUiModel(title, subtitle, scannable.toSet(), scannable.isNotEmpty())
}

// True when at least one row is neither a file source nor in a state that blocks syncing.
fun canSyncAll(rows: List<SyncSourceTableRow>, syncInProgress: Boolean): Boolean {
    // A sync already in progress always gives false, as does an empty row list.
    if (!syncInProgress) {
        if (rows.any { it.connectedSource !is Source.File && it.actions !in nonActionableStates }) {
            return true
        }
    }
    return false
}

/**
 * Joins the progress text and a pending count with a middle-dot separator, for example ("2
 * syncing", 3) gives "2 syncing · 3 things to review" and (null, 1) gives "1 thing to review". A
 * count of zero or less adds nothing, and if both parts are absent the result is null.
 */
fun reviewSummaryLine(progress: String?, pendingCount: Int): String? =
    listOfNotNull(
        progress,
        when {
            pendingCount == 1 -> "1 thing to review"
            pendingCount > 1 -> "$pendingCount things to review"
            else -> null
        },
    ).joinToString(" \u00b7 ").ifEmpty { null }

/**
 * Draws the Sync tab as a collapsing page: a top bar with an optional Sync all button, a large
 * title whose subtitle summarizes progress, then a scrolling body with a notifications notice,
 * review cards, the summary row and the source table. All data arrives precomputed, and each row
 * or button action is forwarded to the matching callback.
 */
@Composable
fun CompactSyncTab(
    tableRows: List<SyncSourceTableRow>,
    reviewCards: List<CompactSyncReviewCardUiModel>,
    pendingTotal: Int,
    showSyncAll: Boolean,
    syncAllEnabled: Boolean,
    onSyncAll: () -> Unit,
    onReviewAction: (CompactSyncReviewKind) -> Unit,
    onReviewDismiss: (CompactSyncReviewKind) -> Unit,
    onToggleSource: (Source) -> Unit,
    onRemoveSource: (Source) -> Unit,
    onResolveSource: (Source) -> Unit,
    onSourceKind: (SourceKind) -> Unit,
    onOpenSource: (Source) -> Unit,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    summary: CompactSyncNothingToReviewUiModel? = null,
    onSummaryAction: (Set<CompactSyncReviewKind>) -> Unit = {},
    callbacks: SyncResolveCallbacks? = null,
) {
    // Uses the shell's bottom inset when one is provided, otherwise the theme gutter.
    val bottomInset = LocalShellBottomInset.current ?: AppTheme.spacing.gutter
    val collapsingState = rememberCompactCollapsingHeaderState()

    // The same collapsingState is passed to the top bar and the large title so both react to the
    // same collapse progress.
    CompactCollapsingPage(
        state = collapsingState,
        header = {
            CompactPlatformTopBar(
                "Sync",
                null,
                {},
                collapsingState,
                trailingActions = {
                    if (showSyncAll) {
                        // The button is shown only when showSyncAll is true; syncAllEnabled
                        // separately controls whether it responds and how it is dimmed.
                        CompactSyncAllButton(
                            enabled = syncAllEnabled,
                            onClick = onSyncAll,
                        )
                    }
                },
            )
        },
        content = {
            val progressLabel = summarizeSyncProgress(tableRows)
            val reviewLabel = reviewSummaryLine(progressLabel, pendingTotal)
            CompactPlatformLargeTitle(
                title = "Sync",
                subtitle = reviewLabel
                    ?: "Keep your library up to date and resolve duplicates across connected sources.",
                state = collapsingState,
            )
        },
        modifier = modifier
            .fillMaxSize()
            .testTag("compact-sync-tab"),
    ) {
        // The bottom padding comes after verticalScroll, so it sits inside the scrolled content
        // and the last row can scroll clear of the inset.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = bottomInset),
        ) {
            // The notifications notice is drawn only when callbacks are supplied, since both of
            // its actions come from them.
            callbacks?.let { CompactNotificationsOffRow(it) }

            val actionableCards = reviewCards
            // The "To review" header appears if there is at least one card or a summary, so a
            // summary alone still gets its heading.
            if (actionableCards.isNotEmpty() || summary != null) {
                CompactSectionHeader(
                    "To review",
                    Modifier.testTag("compact-sync-tab:to-review"),
                )
                // Tapping a card calls onReviewAction with its kind, while the card's rescan
                // button calls onReviewDismiss with that same kind.
                actionableCards.forEach { card ->
                    CompactSyncReviewCard(
                        card = card,
                        onClick = { onReviewAction(card.kind) },
                        onRescanClick = {
                            onReviewDismiss(card.kind)
                        },
                    )
                }
                // The summary's scan button sends back the set of kinds the summary marked as
                // scannable.
                summary?.let {
                    CompactSyncNothingToReviewRow(
                        summary = it,
                        onScanClick = { onSummaryAction(it.scanKinds) },
                    )
                }
            }

            if (tableRows.isNotEmpty()) {
                CompactSectionHeader(
                    "Sources",
                    Modifier.testTag("compact-sync-tab:sources"),
                )
                // The expanded groups are held as a set of row names in saveable state, so
                // expansion survives recomposition and saved-state restoration; two groups with
                // the same name would expand together.
                var selectedIds by rememberSaveable { mutableStateOf(emptySet<String>()) }
                tableRows.forEachIndexed { index, row ->
                    val isLast = index == tableRows.lastIndex
                    val hasChildren = row.children.isNotEmpty()
                    // Only rows with children can be expanded, so a leaf whose name is in the set
                    // is still treated as collapsed.
                    val expanded = hasChildren && row.name in selectedIds
                    // Group keys get a "group:" prefix to keep them apart from leaf keys, which
                    // use the connected source id or fall back to the row name.
                    val rowKey: Any = if (hasChildren) {
                        "group:${row.name}"
                    } else {
                        row.connectedSource?.id ?: row.name
                    }
                    // key keeps each row's composition state bound to its identity, so reordering
                    // rows does not move expansion animations or remembered state to another row.
                    key(rowKey) {
                        // Groups toggle their own name in the set, linkable leaves open their
                        // connected source, and other rows get a null click handler.
                        val onClick: (() -> Unit)? = if (hasChildren) {
                            {
                                selectedIds = if (expanded) selectedIds - row.name else selectedIds + row.name
                            }
                        } else if (row.isLinkable) {
                            { row.connectedSource?.let(onOpenSource) }
                        } else {
                            null
                        }
                        // Row-level toggle, remove and resolve actions fan out to every source
                        // allSources returns for the row. The third argument is true except for
                        // the last top-level row when it is collapsed.
                        renderCompactSyncSourceRow(
                            row,
                            AppTheme.spacing.gutter,
                            !isLast || expanded,
                            reduceMotion,
                            if (hasChildren) expanded else null,
                            true,
                            onClick,
                            { allSources(row).forEach { onToggleSource(it) } },
                            { allSources(row).forEach { onRemoveSource(it) } },
                            { allSources(row).forEach { onResolveSource(it) } },
                            { onSourceKind(row.kind) },
                        )
                        if (hasChildren) {
                            // Children animate in and out with the shared expand and shrink
                            // transitions, or appear and vanish instantly when reduceMotion is
                            // set.
                            AnimatedVisibility(
                                visible = expanded,
                                enter = if (reduceMotion) EnterTransition.None else sourceListExpandTransition,
                                exit = if (reduceMotion) ExitTransition.None else sourceListShrinkTransition,
                            ) {
                                Column {
                                    row.children.forEachIndexed { childIndex, child ->
                                        key(child.connectedSource?.id ?: child.name) {
                                            // Children are indented by an extra nestedIndent. The
                                            // third argument is false only for the final child of
                                            // the final group. Each action runs only when the
                                            // child has a connected source.
                                            renderCompactSyncSourceRow(
                                                child,
                                                AppTheme.spacing.gutter + AppTheme.spacing.nestedIndent,
                                                !isLast || childIndex != row.children.lastIndex,
                                                reduceMotion,
                                                null,
                                                false,
                                                if (child.isLinkable) {
                                                    { child.connectedSource?.let(onOpenSource) }
                                                } else {
                                                    null
                                                },
                                                { child.connectedSource?.let(onToggleSource) },
                                                { child.connectedSource?.let(onRemoveSource) },
                                                { child.connectedSource?.let(onResolveSource) },
                                                { onSourceKind(child.kind) },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CompactSyncAllButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The minimum height of 44dp keeps the tap target tall, and because clickable comes before the
    // padding, the padded area is also tappable; when disabled, the button is drawn at 40%
    // opacity.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(AppTheme.radii.control()))
            .tangleClickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .testTag("compact-sync-tab:sync-all"),
        contentAlignment = Alignment.Center,
    ) {
        TangleText(
            text = "Sync all",
            style = AppTheme.typography.metaUppercase.copy(lineHeight = 20.sp),
            color = LibraryColors.brandRed,
        )
    }
}

/**
 * Shows the summary title and subtitle with a "Scan again" button that is both disabled and dimmed
 * when no kind can be scanned.
 */
@Composable
private fun CompactSyncNothingToReviewRow(
    summary: CompactSyncNothingToReviewUiModel,
    onScanClick: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .padding(start = 16.dp, end = 8.dp, top = 4.dp, bottom = 8.dp)
            .fillMaxWidth()
            .testTag("compact-sync-tab:nothing-to-review"),
    ) {
        // The text column takes all width left over by the button, so long text ellipsizes instead
        // of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            TangleText(
                text = summary.title,
                style = AppTheme.typography.rowTitle.copy(lineHeight = 24.sp),
                color = LibraryColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TangleText(
                text = summary.subtitle,
                style = AppTheme.typography.tileMeta.copy(fontSize = 13.sp, lineHeight = 18.sp),
                color = LibraryColors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        CompactSyncGhostButton(
            "Scan again",
            summary.scanEnabled,
            !summary.scanEnabled,
            onScanClick,
            Modifier.testTag("compact-sync-tab:nothing-to-review:scan"),
        )
    }
}

/**
 * A text button whose enabled state and dimming are set separately, so a disabled button can stay
 * fully opaque; the review card uses this to keep a running rescan undimmed.
 */
@Composable
private fun CompactSyncGhostButton(
    label: String,
    enabled: Boolean,
    dimmed: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .heightIn(min = 32.dp)
            .clip(RoundedCornerShape(12.dp))
            .tangleClickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp)
            .alpha(if (dimmed) 0.4f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        TangleText(
            text = label,
            style = AppTheme.typography.metaUppercase.copy(lineHeight = 20.sp),
            color = LibraryColors.brandRed,
            maxLines = 1,
        )
    }
}

/**
 * A bordered notice row: tapping anywhere calls onExplain, while its own "Turn on" button calls
 * onTurnOn instead.
 */
@Composable
private fun CompactNotificationsOffRow(callbacks: SyncResolveCallbacks) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 4.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(LibraryColors.surfaceRaised)
            .border(1.dp, LibraryColors.borderSubtle, shape)
            .tangleClickable(
                role = Role.Button,
                onClick = callbacks.onExplain,
            )
            .padding(start = 14.dp, end = 8.dp, top = 8.dp, bottom = 8.dp)
            .testTag("compact-sync-tab:notifications-off"),
    ) {
        // The icon has no content description, so only the row's text describes it to
        // accessibility services.
        TangleIcon(
            LibraryIcons.bellOffIcon,
            null,
            Modifier.size(20.dp),
            tint = StatusColors.warning,
        )
        Column(modifier = Modifier.weight(1f)) {
            TangleText(
                text = "Notifications are off",
                style = AppTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
                color = LibraryColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TangleText(
                text = "You won't see when a sync needs review",
                style = AppTheme.typography.tileMeta.copy(fontSize = 13.sp, lineHeight = 18.sp),
                color = LibraryColors.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        CompactSyncGhostButton(
            "Turn on",
            true,
            false,
            callbacks.onTurnOn,
            Modifier.testTag("compact-sync-tab:notifications-off:turn-on"),
        )
    }
}

/**
 * A bordered review card: a coloured accent bar, title and subtitle, an optional rescan button and
 * a Review button enabled by the card's reviewEnabled flag.
 */
@Composable
private fun CompactSyncReviewCard(
    card: CompactSyncReviewCardUiModel,
    onClick: () -> Unit,
    onRescanClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // height(IntrinsicSize.Min) gives the row a definite height from its content, which lets the
    // accent bar's fillMaxHeight match the text column.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(shape)
            .background(LibraryColors.surfaceRaised)
            .border(1.dp, LibraryColors.borderSubtle, shape)
            .padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 12.dp)
            .testTag(CompactSyncTabTags.cardTag(card.kind)),
    ) {
        // The 4dp accent bar takes its colour from the card kind through reviewAccentColor.
        Box(
            modifier = Modifier
                .width(4.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(2.dp))
                .background(reviewAccentColor(card.kind))
        )

        Column(
            modifier = Modifier
                .weight(1f),
        ) {
            TangleText(
                text = card.title,
                style = AppTheme.typography.tileTitle.copy(lineHeight = 24.sp),
                color = LibraryColors.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            TangleText(
                text = card.subtitle,
                style = AppTheme.typography.tileMeta.copy(fontSize = 13.sp, lineHeight = 18.sp),
                color = LibraryColors.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The rescan button appears only when the card has a rescan model, and it is dimmed
            // only when it is disabled and no scan is running.
            card.rescan?.let { rescan ->
                CompactSyncGhostButton(
                    rescan.buttonLabel,
                    rescan.enabled,
                    !rescan.enabled && !rescan.scanning,
                    onRescanClick,
                    Modifier.testTag(CompactSyncTabTags.rescanTag(card.kind)),
                )
            }
            // The Review button is drawn at 40% opacity and ignores taps when reviewEnabled is
            // false.
            Box(
                modifier = Modifier
                    .heightIn(min = 32.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(LibraryColors.highlightStrong)
                    .tangleClickable(
                        enabled = card.reviewEnabled,
                        role = Role.Button,
                        onClick = onClick,
                    )
                    .padding(horizontal = 12.dp)
                    .alpha(if (card.reviewEnabled) 1f else 0.4f)
                    .testTag(CompactSyncTabTags.reviewTag(card.kind)),
                contentAlignment = Alignment.Center,
            ) {
                TangleText(
                    text = "Review",
                    style = AppTheme.typography.metaUppercase.copy(lineHeight = 20.sp),
                    color = LibraryColors.textInverse,
                )
            }
        }
    }
}

/**
 * Maps each review kind to its accent colour; the when covers all three kinds with no else branch.
 */
private fun reviewAccentColor(kind: CompactSyncReviewKind): Color = when (kind) {
    CompactSyncReviewKind.Duplicates -> LibraryColors.iconStrong
    CompactSyncReviewKind.Combine -> LibraryColors.statusSuccess
    CompactSyncReviewKind.Changes -> LibraryColors.iconMuted
}

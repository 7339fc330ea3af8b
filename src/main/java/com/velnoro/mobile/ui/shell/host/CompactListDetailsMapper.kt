/*
 * Turns sidebar inspector summaries into the rows of a compact list-details sheet.
 * rememberCompactListDetailsProvider returns one remembered provider whose detailsFor resolves a
 * stable key against the current sidebar state. A source key goes to buildListDetails with a live
 * duplicate count. A saved-filter key goes to buildPendingListDetails, with the review-match and
 * shell open callbacks swapped in. Any other key gives an empty result. The two builders are pure
 * and emit intro rows and detail rows in a fixed order, while pendingSyncOf separately reduces a
 * list summary to the pending-sync kind it shows.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.velnoro.p3.domain.merge.MergeRepository
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.trackmatch.ui.shell.combine.rememberInspectorReviewMatches
import com.velnoro.player.ui.shell.compact.CompactListPendingSync
import com.velnoro.ui.shell.compact.select.CompactListDetailRow
import com.velnoro.ui.shell.compact.select.CompactListDetails
import com.velnoro.ui.shell.compact.select.CompactListDetailsProvider
import com.velnoro.ui.shell.compact.select.CompactListRow
import com.velnoro.ui.shell.inspector.pendingCountForSource
import com.velnoro.ui.shell.inspector.syncNotice
import com.velnoro.app.ui.shell.settings.destinationForKind
import com.velnoro.app.ui.shell.sidebar.ShellListInspectorPendingState
import com.velnoro.app.ui.shell.sidebar.ShellListInspectorSummary
import com.velnoro.app.ui.shell.sidebar.ShellSourceInspectorSummary
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.app.ui.shell.sidebar.SidebarScopeResolver.resolveSavedFilter
import com.velnoro.app.ui.shell.sidebar.SidebarScopeResolver.resolveSourceDetails
import org.koin.compose.koinInject

/**
 * Detail rows come out in this order: live sync, duplicates, settings; each appears only when its
 * condition holds.
 */
internal fun buildListDetails(
    state: ShellSourceInspectorSummary,
    hasSource: Boolean,
    duplicates: Int,
    canOpenSettings: Boolean,
    callbacks: SourceSheetCallbacks,
): CompactListDetails {
    // The intro holds at most one row: a critical reconnect row, present only when the summary
    // carries an auth error text.
    val intro = buildList<CompactListRow> {
        state.authErrorSecondaryText?.let { message ->
            add(CompactListRow(message, critical = true, buttonText = "Reconnect", onTap = {
                callbacks.onReconnect(state.sourceKind)
            }))
        }
    }
    val details = buildList<CompactListDetailRow> {
        // When settings cannot be opened this is null, which suppresses both the live sync row and
        // the settings row below.
        val openSettingsHere = callbacks.onOpenSourceSettings.takeIf { canOpenSettings }
        // When the source is in the live-sync set and settings can be opened, the live sync row
        // and the settings row both appear, and both open the same settings screen.
        if (hasSource && openSettingsHere != null) {
            add(
                CompactListDetailRow(
                    symbol = AppIcons.lightning,
                    title = "Live sync",
                    subtitle = syncNotice(state.sourceKind, state.name),
                    stableKey = "compact-list-details:live-sync",
                    onTap = { openSettingsHere(state.sourceKind) },
                ),
            )
        }
        // A count of zero or less adds no row; 1 reads "1 possible duplicate in X", while 3 reads
        // "3 possible duplicates in X".
        if (duplicates > 0) {
            add(
                CompactListDetailRow(
                    symbol = AppIcons.copy,
                    title = "Review duplicates",
                    subtitle = "$duplicates possible ${if (duplicates == 1) "duplicate" else "duplicates"} in ${state.name}",
                    stableKey = "compact-list-details:duplicates",
                    onTap = callbacks.onOpenResolveDuplicates,
                ),
            )
        }
        openSettingsHere?.let { onOpen ->
            add(
                CompactListDetailRow(
                    symbol = AppIcons.gear,
                    title = "${state.name} settings",
                    stableKey = "compact-list-details:settings",
                    onTap = { onOpen(state.sourceKind) },
                ),
            )
        }
    }
    return CompactListDetails(intro, details)
}

/**
 * Unlike the source builder, this one takes no duplicate count, and it reads the live sync, undo
 * and review-match inputs from the list summary and the callbacks.
 */
internal fun buildPendingListDetails(
    state: ShellListInspectorSummary,
    hasSource: Boolean,
    canOpenSettings: Boolean,
    callbacks: SourceSheetCallbacks,
): CompactListDetails {
    val isPendingDelete = state.pendingState == ShellListInspectorPendingState.Deletion
    val isPendingCreate = state.pendingState == ShellListInspectorPendingState.Creation
    // listOfNotNull drops absent entries, so a pending deletion with no callout yields just the
    // "pending deletion" row, and a pending creation appends its own row after any callout.
    val intro = listOfNotNull(
        state.readOnlyCalloutText?.let { CompactListRow(it) },
        // The read-only callout already covers a pending deletion.
        if (isPendingDelete && state.readOnlyCalloutText == null) {
            CompactListRow("This list is pending deletion.")
        } else null,
        if (isPendingCreate) {
            CompactListRow("Sync this list to finish creating it.")
        } else null,
    )
    val details = buildList<CompactListDetailRow> {
        // Each undo row is checked on its own flag, so a list can show undo deletion, undo
        // creation and undo rename together.
        if (state.canUndoPendingDeletion) {
            add(
                CompactListDetailRow(
                    symbol = AppIcons.arrowCounterClockwise,
                    title = "Undo deletion",
                    subtitle = "Keep this list. It hasn’t been deleted from ${state.sourceName} yet.",
                    stableKey = "compact-list-details:undo-deletion",
                    onTap = { callbacks.onUndoPendingDeletion(state.itemId) },
                ),
            )
        }
        if (state.canUndoPendingCreation) {
            add(
                CompactListDetailRow(
                    symbol = AppIcons.arrowCounterClockwise,
                    title = "Undo creation",
                    subtitle = "Remove this list. It hasn’t been created on ${state.sourceName} yet.",
                    stableKey = "compact-list-details:undo-creation",
                    onTap = { callbacks.onUndoPendingCreation(state.itemId) },
                ),
            )
        }
        state.pendingRenamePreviousName?.let { previousName ->
            add(
                CompactListDetailRow(
                    symbol = AppIcons.arrowCounterClockwise,
                    title = "Undo rename",
                    subtitle = "Go back to “$previousName”. It hasn’t been renamed on ${state.sourceName} yet.",
                    stableKey = "compact-list-details:undo-rename",
                    onTap = { callbacks.onUndoPendingRename(state.itemId) },
                ),
            )
        }
        val openSettingsHere = callbacks.onOpenSourceSettings.takeIf { canOpenSettings }
        // Unlike the source case, pending lists also need canSync before live sync is offered.
        if (state.canSync && hasSource && openSettingsHere != null) {
            add(
                CompactListDetailRow(
                    symbol = AppIcons.lightning,
                    title = "Live sync",
                    subtitle = syncNotice(state.sourceKind, state.sourceName),
                    stableKey = "compact-list-details:live-sync",
                    onTap = { openSettingsHere(state.sourceKind) },
                ),
            )
        }
        // Each combined part becomes a row that opens that part. Its subtitle joins the non-blank
        // secondary and counter with " · ", so "Alpha" with a blank counter gives "Alpha", and two
        // blanks give no subtitle.
        state.combinedLists.forEach { part ->
            add(
                CompactListDetailRow(
                    symbol = AppIcons.playlist,
                    title = part.title,
                    subtitle = listOf(part.secondary, part.counter)
                        .filter { it.isNotBlank() }
                        .joinToString(" · ")
                        .takeIf { it.isNotEmpty() },
                    stableKey = ListDetailsKeys.partKey(part.itemId),
                    onTap = { callbacks.onOpenList(part.itemId) },
                ),
            )
        }
        // This row appears only when a review callback is supplied; the provider sets one from the
        // saved filter's link group.
        callbacks.onReviewMatches?.let { onReviewMatches ->
            add(
                CompactListDetailRow(
                    symbol = AppIcons.magnifyingGlass,
                    title = "Review matches",
                    subtitle = "Check which tracks we matched",
                    stableKey = "compact-list-details:review-matches",
                    onTap = onReviewMatches,
                ),
            )
        }
    }
    return CompactListDetails(intro, details)
}

/**
 * The provider object is created once. The updated-state delegates let it read the latest sidebar
 * state, live-sync set and callbacks on each detailsFor call without being rebuilt.
 */
@Composable
internal fun rememberCompactListDetailsProvider(
    sidebarState: SidebarState,
    sourcesWithLiveSync: Set<SourceKind>,
    sourceSheetCallbacks: SourceSheetCallbacks,
): CompactListDetailsProvider {
    val state by rememberUpdatedState(sidebarState)
    val liveSync by rememberUpdatedState(sourcesWithLiveSync)
    val callbacks by rememberUpdatedState(sourceSheetCallbacks)
    return remember {
        object : CompactListDetailsProvider {
            @Composable
            override fun detailsFor(stableKey: String): CompactListDetails {
                // A key is first tried as a source; it is tried as a saved filter only when no
                // source matches, so a source match takes precedence.
                val source = resolveSourceDetails(state, stableKey)
                val savedFilter = if (source == null) {
                    resolveSavedFilter(state, stableKey)
                } else {
                    null
                }
                // The injection, flow, produceState and review-match calls run before the branch
                // on every call, so the same remembered slots are used whichever branch is taken.
                val mergeService = koinInject<MergeRepository>()
                val kind = source?.sourceKind
                // The flow is rebuilt only when the source kind or the repository changes, so
                // recompositions keep one collection running.
                val duplicatesFlow = remember(kind, mergeService) {
                    mergeService.pendingCountForSource(kind)
                }
                // The count starts at 0, so the duplicates row stays hidden until the flow's first
                // emission.
                val duplicates by produceState(initialValue = 0, duplicatesFlow) {
                    duplicatesFlow.collect { value = it }
                }
                // Without a saved filter the group id is null.
                val combinedReviewMatches = rememberInspectorReviewMatches(
                    groupId = savedFilter?.linkGroupId,
                )
                // When the shell provides an open handler, it takes the place of onOpenList for
                // the pending-list branch only.
                val shellCallbacks = LocalShellOnOpen.current
                // The delegated callbacks are read once, so both branches see the same value.
                val activeCallbacks = callbacks
                return when {
                    source != null -> buildListDetails(
                        state = source,
                        hasSource = source.sourceKind in liveSync,
                        duplicates = duplicates,
                        canOpenSettings = hasSettings(source.sourceKind),
                        callbacks = activeCallbacks,
                    )
                    // The caller's callbacks are copied into a new set, with onOpenList and
                    // onReviewMatches taken from the values resolved above.
                    savedFilter != null -> buildPendingListDetails(
                        state = savedFilter,
                        hasSource = savedFilter.sourceKind in liveSync,
                        canOpenSettings = hasSettings(savedFilter.sourceKind),
                        callbacks = SourceSheetCallbacks(
                            onReconnect = activeCallbacks.onReconnect,
                            onOpenSourceSettings = activeCallbacks.onOpenSourceSettings,
                            onOpenResolveDuplicates = activeCallbacks.onOpenResolveDuplicates,
                            onUndoPendingDeletion = activeCallbacks.onUndoPendingDeletion,
                            onUndoPendingCreation = activeCallbacks.onUndoPendingCreation,
                            onUndoPendingRename = activeCallbacks.onUndoPendingRename,
                            onOpenList = shellCallbacks ?: activeCallbacks.onOpenList,
                            onReviewMatches = combinedReviewMatches,
                        ),
                    )
                    else -> CompactListDetails.EMPTY
                }
            }
        }
    }
}

/**
 * Settings count as openable only for source kinds that map to a settings destination.
 */
private fun hasSettings(kind: SourceKind): Boolean = destinationForKind(kind) != null

/**
 * A deletion that can be undone wins over a pending rename. Any other state gives null, including
 * one whose only pending change is a creation.
 */
internal fun pendingSyncOf(state: ShellListInspectorSummary): CompactListPendingSync? = when {
    state.canUndoPendingDeletion -> CompactListPendingSync.Deletion
    state.pendingRenamePreviousName != null -> CompactListPendingSync.Rename
    else -> null
}

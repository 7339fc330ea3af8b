package com.velnoro.p3.ui.screens.mergedialog

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceTypes
import com.velnoro.p3.ui.screens.tracks.uimodel.SourceIcons
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.platform.sync.SyncStateHelper
import kotlin.time.Instant

/**
 * Build sync status UI model from sync state map.
 *
 * @param states Map of sync states per source
 * @param infos Map of source info entries (includes lastSuccessfulSyncAt timestamps)
 * @param selected Sources whose items are marked as combined-list syncs
 * @return SyncStatusUiModel ready for UI display
 */
fun buildSyncStatus(
    states: Map<Source, SyncState>,
    infos: Map<Source, SourceInfo>,
    selected: Set<Source>
): SyncStatusUiModel {
    // Filter out excluded sources and states that are not listed
    val relevantStates = states
        .filterKeys { !isExcludedSource(it) }
        .filterValues { hasStarted(it) }

    // Selection is matched by id only, so a selected id marks every listed source with that id,
    // whatever its type.
    val selectedSources = selected.mapTo(HashSet()) { it.id }
    // Row order follows the iteration order of the filtered states map.
    val items = relevantStates
        .keys
        .map { source ->
            val syncState = states[source] ?: SyncState.IdleState(source)
            val sourceInfo = infos[source]
            val lastSync = sourceInfo?.lastSuccessfulSyncAt
            val isSelected = selectedSources.contains(source.id)
            val isFile = source is Source.File

            // The key joins type name and id, such as "TYPE:id", so sources of different types
            // that share an id still get distinct keys.
            SyncItemUiModel(
                sourceKey = "${source.type.name}:${source.id}",
                sourceTypeName = source.type.name,
                icon = SourceIcons.iconFor(source),
                title = if (source is Source.File) source.name else source.displayName,
                subtitle = toItemStatus(syncState, lastSync, isSelected),
                trailing = toAction(syncState, isFile),
                progress = toProgress(syncState),
                isCombinedListSync = isSelected,
                isFileSource = isFile
            )
        }

    // Compute Sync All button state
    val hasNonFileSources = items.any { !it.isFileSource }
    // Any syncing or awaiting-review row disables Sync All, so a second run-all cannot start while
    // one is in progress.
    val anySyncing = items.any { it.subtitle is SyncStatus.Syncing || it.subtitle is SyncStatus.AwaitingReview }
    val anySyncingCombined = items.any { it.isCombinedListSync && it.subtitle is SyncStatus.Syncing }

    // The combined check must come first, because a syncing combined row also makes anySyncing
    // true.
    val syncAllText = when {
        anySyncingCombined -> "Syncing combined lists…"
        anySyncing -> "Syncing…"
        else -> "Sync All"
    }

    val syncAllEnabled = !anySyncing

    // The button is visible only when at least one row is not a file source, so an empty list
    // hides it.
    return SyncStatusUiModel(
        items = items,
        syncAllButton = SyncAllButtonUiModel(
            visible = hasNonFileSources,
            text = syncAllText,
            enabled = syncAllEnabled
        )
    )
}

/**
 * A source is excluded if it is a Tangle source or its type is excluded by SourceTypes.
 */
fun isExcludedSource(source: Source): Boolean {
    return source is Source.Tangle || SourceTypes.isExcludedType(source.type)
}

/**
 * Whether a sync state is listed: queued and cancelled states are left out.
 */
private fun hasStarted(state: SyncState): Boolean = when (state) {
    is SyncState.QueuedState -> false
    is SyncState.FailedState -> true
    is SyncState.CancelledState -> false
    else -> true
}

/**
 * Map sync state → UI presentational status for list item row.
 */
private fun toItemStatus(state: SyncState, lastSync: Instant?, isCombinedListSync: Boolean): SyncStatus = when (state) {
    is SyncState.IdleState -> {
        // The last successful sync time is shown whenever the source info has one.
        if (lastSync != null) SyncStatus.IdleSince(lastSync) else SyncStatus.Idle
    }
    is SyncState.QueuedState -> SyncStatus.PendingChanges(count = state.pendingCount ?: 0)
    is SyncState.Started -> SyncStatus.Syncing(currentActivity = state.currentActivity, isCombinedListSync = isCombinedListSync)
    is SyncState.FailedState -> SyncStatus.Interrupted
    is SyncState.PausedState.ConfirmationState -> SyncStatus.SyncingFailed
    is SyncState.PausedState.DisconnectedState -> SyncStatus.NeedsAttention
    is SyncState.CancelledState -> SyncStatus.AwaitingReview
    is SyncState.CompletedState -> {
        // A completed state that counts as interrupted is shown as Interrupted
        if (SyncStateHelper.isInterrupted(state)) {
            // Interruption takes precedence over any last-sync timestamp.
            SyncStatus.Interrupted
        } else if (lastSync != null) {
            SyncStatus.SyncedAt(lastSync)
        } else {
            SyncStatus.Synced
        }
    }
}

/**
 * Map sync state → available action.
 */
private fun toAction(state: SyncState, isFile: Boolean): SyncAction = when (state) {
    is SyncState.PausedState.DisconnectedState -> SyncAction.Configure
    is SyncState.CancelledState -> SyncAction.Reviewing
    is SyncState.Started -> SyncAction.Cancel
    else -> when {
        // File sources always get View here, even when a non-file source in the same state would
        // get Retry or Continue. Disconnected, cancelled and started states are matched first.
        isFile -> SyncAction.View
        state is SyncState.PausedState.ConfirmationState -> SyncAction.Retry
        state is SyncState.FailedState -> SyncAction.Continue
        else -> SyncAction.Sync
    }
}

/**
 * Map sync state → progress indicator.
 */
private fun toProgress(state: SyncState): ProgressState = when (state) {
    // Determinate progress only when a positive total is known
    is SyncState.Started -> {
        val totalCount = state.totalCount
        if (totalCount != null && totalCount > 0) {
            // A null or zero total gives indeterminate progress, so there is no division by zero.
            // For example, 3 completed of 12 gives 0.25.
            ProgressState.Determinate(state.completedCount.toFloat() / totalCount)
        } else {
            ProgressState.Indeterminate
        }
    }
    is SyncState.CancelledState -> {
        // The cancelled state has no count to show, so only an indeterminate indicator is used.
        ProgressState.Indeterminate
    }
    else -> ProgressState.None
}

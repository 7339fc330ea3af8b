package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.domain.sync.merge.ConflictResolution
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.PlaylistChangeStatus
import com.velnoro.p3.domain.sync.merge.TrackChange
import com.velnoro.p3.domain.sync.merge.TrackViewFilter
import com.velnoro.p3.domain.sync.review.SyncChangeSide
import com.velnoro.p3.ui.designsystem.theme.Palette
import com.velnoro.p3.ui.screens.mergedialog.MergeDialogUiState
import com.velnoro.player.ui.shell.compact.CompactPlatformLargeTitle
import com.velnoro.player.ui.shell.compact.CompactPlatformTopBar
import com.velnoro.player.ui.shell.compact.CompactTopBarTextAction
import com.velnoro.player.ui.shell.compact.ReviewChangesPager
import com.velnoro.player.ui.shell.compact.SyncRowAction

/**
 * A review on the phone, in the Sync tab's page: a sync's (the merge dialog's) or the change review
 * that the tab's Review changes card opens, as the first commit's ReviewChangesPager lays it out (the
 * lists as Tangle held them, as the source held them, and after the sync), whose After sync page
 * undoes, ignores and keeps each change and undoes a list through the review's actions
 * ([SyncResolveUtils.actionsLocal]); the top bar's [primaryLabel] applies the decisions, [top] shows
 * above the pager (the change review's source tabs).
 */
@Composable
internal fun CompactSyncReview(
    title: String,
    subtitle: String,
    review: MergeDialogUiState,
    platformLabel: String,
    primaryLabel: String,
    primaryEnabled: Boolean,
    togglePlaylist: (String) -> Unit,
    onResolveConflict: (String, ConflictResolution) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    top: @Composable () -> Unit = {},
) {
    val actions = SyncResolveUtils.actionsLocal.current
    val model = buildPagerUiModel(
        list = review.playlists.map(SyncReviewEntry::PlaylistEntry),
        title = title,
        expandedKeys = review.expandedPlaylistIds,
        filter = review.selectedFilter,
        actionsFor = actions?.actionsFor,
        platformLabel = platformLabel,
        canUndoList = { actions?.canUndoList?.invoke(it) == true },
    )
    fun change(key: String): PlaylistChange? = review.playlists.firstOrNull { it.id == key }
    fun withTrack(key: String, rowKey: String, act: (PlaylistChange, TrackChange) -> Unit) {
        val list = change(key) ?: return
        list.tracks.firstOrNull { it.trackKey == rowKey }?.let { act(list, it) }
    }
    Column(Modifier.fillMaxSize().background(Palette.surface.base.background).testTag("ui-shell:sync-review")) {
        CompactPlatformTopBar(
            title = title,
            backTitle = "Sync",
            onBack = onDismiss,
            state = null,
            backTestTag = "ui-shell:sync-review:back",
            trailingActions = {
                if (primaryEnabled) CompactTopBarTextAction(primaryLabel, onConfirm, "ui-shell:sync-review:apply")
            },
        )
        CompactPlatformLargeTitle(title = title, subtitle = subtitle, state = null)
        top()
        ReviewChangesPager(model, modifier = Modifier.fillMaxWidth().weight(1f), onAction = { action ->
            when (action) {
                is SyncRowAction.ToggleList -> togglePlaylist(action.key)
                is SyncRowAction.KeepVersion -> change(action.key)?.let { list ->
                    val side = if (action.column == ReviewChangesPagerColumn.TangleBeforeSync) 0 else 1
                    list.detail?.sides?.getOrNull(side)?.let { onResolveConflict(list.playlistId, it.resolution) }
                }
                is SyncRowAction.UndoTrack -> withTrack(action.key, action.rowKey) { list, track -> actions?.onUndo?.invoke(list, track) }
                is SyncRowAction.IgnoreTrack -> withTrack(action.key, action.rowKey) { list, track -> actions?.onIgnore?.invoke(list, track) }
                is SyncRowAction.KeepTrack -> withTrack(action.key, action.rowKey) { list, track ->
                    if (actions == null) return@withTrack
                    if (actions.actionsFor(list, track).ignored) actions.onStopIgnoring(list, track) else actions.onKeep(list, track)
                }
                is SyncRowAction.UndoList -> change(action.key)?.let { actions?.onUndoList?.invoke(it) }
            }
        })
    }
}

/** A list's track rows under [filter], each one track on all three pages; Changes only keeps the changes nothing holds back, as the dialog does. */
internal fun rowsFor(change: PlaylistChange, filter: TrackViewFilter): SyncReviewExpandedTrackRows {
    val tracks = if (filter == TrackViewFilter.ChangesOnly) change.tracks.filter { it.changeSides.any { side -> side !in it.holds } } else change.tracks
    return SyncReviewExpandedTrackRows(tracks.map { SyncReviewTrackDisplayRow(it.trackKey, it, it, it) }, allowResultFallback = false)
}

/** The list's name in Tangle: the change review's label, else its name. */
internal fun displayName(change: PlaylistChange): String = change.label ?: change.playlistName

/** The list when Tangle changed it (itself or a track) before the sync; null when it didn't. */
internal fun tangleChange(change: PlaylistChange): PlaylistChange? =
    change.takeIf { it.status != PlaylistChangeStatus.Unchanged || it.tracks.any { track -> SyncChangeSide.Tangle in track.changes } }

/** The list when the source changed a track of it; null when it didn't. */
internal fun platformChange(change: PlaylistChange): PlaylistChange? = change.takeIf { it.tracks.any { track -> SyncChangeSide.Platform in track.changes } }

/** The title a review row shows. */
internal val TrackChange.displayTitle: String get() = title ?: SyncResolveUtils.defaultTrackLabel()

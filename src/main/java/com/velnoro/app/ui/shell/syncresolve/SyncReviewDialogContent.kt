package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Metadata
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.merge.ConflictResolution
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.PlaylistChangeStatus
import com.velnoro.p3.domain.sync.merge.TrackChange
import com.velnoro.p3.domain.sync.merge.TrackViewFilter
import com.velnoro.p3.domain.sync.review.SyncChangeKind
import com.velnoro.p3.domain.sync.review.SyncChangeSide
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleCallout
import com.velnoro.p3.ui.designsystem.components.TangleCalloutAppearance
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.screens.mergedialog.MergeDialogUiState
import com.velnoro.p3.ui.testtags.TestTags

/**
 * The sync merge dialog's body, as SyncReviewDialog shows it: the lists a sync changed, each
 * opening its tracks' changes (narrowed by the filter), where each change is undone, ignored or
 * kept through the rows' actions ([SyncResolveUtils.actionsLocal]); Apply hands the decisions on.
 */
internal object SyncReviewDialogContent {
    @Composable
    fun showDialog(
        source: Source,
        uiState: MergeDialogUiState,
        selectFilter: (TrackViewFilter) -> Unit,
        togglePlaylist: (String) -> Unit,
        onResolveConflict: (String, ConflictResolution) -> Unit,
        onSetEnabled: (Boolean) -> Unit,
        openInPlatform: (String, List<Metadata>) -> Unit,
        onOpenTrackInPlatform: (String, List<Metadata>) -> Unit,
        onDismiss: () -> Unit,
        onConfirm: () -> Unit,
    ) {
        val name = uiState.sourceDisplayName.ifEmpty { source.displayName }
        TangleDialog(
            header = TangleDialogHeader(title = reviewChangesTitle(), subtitle = reviewChangesFrom(name)),
            onDismiss = onDismiss,
            modifier = Modifier.testTag("ui-shell:sync-review"),
            width = TangleDialogWidth.Standard,
            bodyMode = TangleDialogBodyMode.Inset,
            footer = TangleDialogFooter(
                primaryLabel = resolveConflictsLabel(uiState.unresolvedConflicts),
                onPrimary = onConfirm,
                primaryEnabled = uiState.canConfirm && !uiState.isLoading,
                primaryLoading = uiState.isConfirming,
                dismissLabel = cancelLabel(),
                onDismiss = onDismiss,
            ),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
            ) {
                uiState.missingListCount?.let { TangleCallout(syncedListsMissingMessage(it, name), appearance = TangleCalloutAppearance.Warning) }
                ReviewLists(uiState, name, selectFilter, togglePlaylist, onResolveConflict)
                SyncReviewNotSyncedSection(uiState.playlists, name)
                TangleInputOption(
                    type = TangleInputOptionType.Checkbox,
                    label = onlyReviewConflictsLabel(),
                    checked = !uiState.mergeDialogEnabled,
                    onChange = { onSetEnabled(!it) },
                    description = autoSyncHint(),
                )
            }
        }
    }

    /** The filter chips and the changed lists, each opening its tracks' changes (narrowed by the filter). */
    @Composable
    fun ReviewLists(
        uiState: MergeDialogUiState,
        name: String,
        selectFilter: (TrackViewFilter) -> Unit,
        togglePlaylist: (String) -> Unit,
        onResolveConflict: (String, ConflictResolution) -> Unit,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8)) {
            TrackViewFilter.entries.forEach { filter ->
                TangleChip(filterLabel(filter), uiState.selectedFilter == filter, { selectFilter(filter) }, showClose = false)
            }
        }
        val lists = when (uiState.selectedFilter) {
            TrackViewFilter.ConflictsOnly -> uiState.playlists.filter { it.detail != null }
            else -> uiState.playlists
        }
        if (lists.isEmpty()) TangleText(noChangesLabel(tracks = true), color = DesignColors.Content.Neutral.secondary)
        lists.forEach { list ->
            val expanded = list.localPlaylistId in uiState.expandedPlaylistIds
            Row(
                modifier = Modifier.fillMaxWidth().testTag(TestTags.syncPlaylist(list.playlistName)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    TangleText(list.playlistName, style = TangleDesignSystem.typography.body)
                    TangleText(
                        listChangeLabel(list) ?: "${list.tracks.size} ${if (list.tracks.size == 1) "track changed" else "tracks changed"}",
                        style = TangleDesignSystem.typography.caption,
                        color = DesignColors.Content.Neutral.secondary,
                    )
                }
                // A list made, removed or renamed in Tangle is undone as a whole.
                val actions = SyncResolveUtils.actionsLocal.current
                if (actions != null && actions.canUndoList(list)) {
                    TangleButton(
                        label = "Undo",
                        onClick = { actions.onUndoList(list) },
                        appearance = TangleButtonAppearance.Ghost,
                        tone = TangleButtonTone.Neutral,
                        leadingIcon = null,
                        trailingIcon = null,
                        modifier = Modifier.testTag("ui-shell:change-review:undo-list:${list.playlistId}"),
                    )
                }
                list.detail?.let { conflict ->
                    listOf(ConflictResolution.ConflictMismatch to tangleLabel(), ConflictResolution.NameMismatch to name).forEach { (resolution, label) ->
                        TangleChip(label, conflict.resolution == resolution, { onResolveConflict(list.playlistId, resolution) }, showClose = false)
                    }
                }
                TangleButton(
                    label = toggleExpandLabel(expanded),
                    onClick = { togglePlaylist(list.localPlaylistId) },
                    appearance = TangleButtonAppearance.Ghost,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = null,
                    trailingIcon = null,
                )
            }
            if (expanded) {
                val tracks = if (uiState.selectedFilter == TrackViewFilter.ChangesOnly) {
                    list.tracks.filter { it.changeSides.any { side -> side !in it.holds } }
                } else {
                    list.tracks
                }
                tracks.forEach { track -> TrackChangeRow(list, track, name) }
            }
        }
    }

    /** What happened to the list itself in Tangle; null when only its tracks changed. */
    private fun listChangeLabel(list: PlaylistChange): String? = when (list.status) {
        PlaylistChangeStatus.Created, PlaylistChangeStatus.Added -> "Made in ${tangleLabel()}"
        PlaylistChangeStatus.Renamed -> "Renamed in ${tangleLabel()}"
        PlaylistChangeStatus.Removed -> "Removed in ${tangleLabel()}"
        PlaylistChangeStatus.Restored -> "Kept"
        PlaylistChangeStatus.Unchanged -> null
    }

    /** One track's change: what it was, on which side, and the row's actions. */
    @Composable
    private fun TrackChangeRow(list: PlaylistChange, track: TrackChange, platformName: String) {
        val actions = SyncResolveUtils.actionsLocal.current ?: return
        val flags = actions.actionsFor(list, track)
        val what = track.changes.entries.joinToString(" \u00b7 ") { (side, kind) ->
            val done = when (kind) {
                SyncChangeKind.Add -> "Added"
                SyncChangeKind.Remove -> "Removed"
                SyncChangeKind.Move -> "Moved"
            }
            "$done in ${if (side == SyncChangeSide.Tangle) tangleLabel() else platformName}"
        }
        Row(
            modifier = Modifier.fillMaxWidth().testTag("ui-shell:sync-review:track:${track.trackKey}"),
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                TangleText(listOfNotNull(track.title, track.artist).joinToString(" \u2013 ").ifEmpty { "Track" })
                TangleText(what, style = TangleDesignSystem.typography.caption, color = DesignColors.Content.Neutral.secondary)
            }
            var menu by remember(track.trackKey) { mutableStateOf(false) }
            if (flags.showsMenu && !flags.undone && !flags.willIgnore && !flags.ignored) {
                SyncReviewMoreActionsButton(what, track.trackKey, menu, { menu = true }, flags.canIgnore, { actions.onUndo(list, track) }, { actions.onIgnore(list, track) }, { menu = false })
            }
            SyncReviewRowDecision(list, track, previewMatches = false, compact = true)
        }
    }
}

/**
 * The change review's body (ChangeReviewDialog): the lists that the sources' syncs changed, as the
 * sync merge dialog shows them, under [chrome]'s title and caption with [topContent] (the source
 * tabs) above; [allDoneContent] takes the lists' place once nothing is left. The review button
 * syncs ([onReview]); the rows act through [SyncResolveUtils.actionsLocal].
 */
@Composable
internal fun SyncReviewDialogContent(
    source: Source,
    review: MergeDialogUiState,
    onSelectFilter: (TrackViewFilter) -> Unit,
    onTogglePlaylist: (String) -> Unit,
    onSetTrackMatch: (String, String?) -> Unit,
    onSetBool: (Boolean) -> Unit,
    onSetTrackMatches: (String, List<String>) -> Unit,
    onSetTrackAlternatives: (String, List<String>) -> Unit,
    onClose: () -> Unit,
    onReview: () -> Unit,
    chrome: SyncReviewChrome,
    topContent: @Composable () -> Unit,
    headerSource: Source,
    allDoneContent: (@Composable () -> Unit)?,
) {
    val name = review.sourceDisplayName.ifEmpty { headerSource.displayName }
    TangleDialog(
        header = TangleDialogHeader(title = chrome.title, subtitle = chrome.subtitle),
        onDismiss = onClose,
        modifier = Modifier.testTag("ui-shell:change-review:dialog"),
        width = TangleDialogWidth.Standard,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = chrome.primaryLabel ?: reviewChangesTitle(),
            onPrimary = onReview,
            primaryEnabled = chrome.primaryEnabled ?: true,
            primaryLoading = chrome.primaryLoading ?: false,
            primaryLeadingIcon = chrome.primaryLeadingIcon,
            dismissLabel = cancelLabel(),
            onDismiss = onClose,
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
        ) {
            topContent()
            if (chrome.showStatus && chrome.idleStatusText != null) {
                TangleText(chrome.idleStatusText, style = TangleDesignSystem.typography.caption, color = DesignColors.Content.Neutral.secondary)
            }
            when {
                allDoneContent != null -> allDoneContent()
                review.isLoading && chrome.showLoading -> TangleText(chrome.loadingLabel, color = DesignColors.Content.Neutral.secondary)
                else -> SyncReviewDialogContent.ReviewLists(review, name, onSelectFilter, onTogglePlaylist) { _, _ -> }
            }
        }
    }
}

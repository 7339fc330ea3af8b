/*
 * Shows the sync review for one source. A SyncMergeViewModel kept per source id is loaded with the
 * merge previews and report, and its state drives either a compact page or a dialog. Combine
 * matching, per-change action flags and the hints flag reach the nested content through
 * composition locals. An undo confirmation dialog is drawn after the content while the state holds
 * one. Confirming marks the review as reviewed and hands on the view model's snapshot, while
 * dismissing clears the review before calling onDismiss.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.p3.domain.combine.MatchKey
import com.velnoro.p3.domain.combine.CombineState
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.SyncSnapshotView
import com.velnoro.p3.domain.sync.merge.MergeReport
import com.velnoro.p3.domain.sync.merge.PlaylistMergePreview
import com.velnoro.p3.ui.screens.mergedialog.MergeDialogUiState
import com.velnoro.p3.ui.screens.mergedialog.SyncMergeViewModel
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewCallbacks
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Composable
fun SyncReviewDialog(
    source: Source,
    list: List<PlaylistMergePreview>,
    mergeReport: MergeReport,
    createViewModel: () -> SyncMergeViewModel,
    onConfirm: (SyncSnapshotView) -> Unit,
    onDismiss: () -> Unit,
    combineCallbacks: CombineReviewCallbacks? = null,
    showHints: Boolean = false,

    ) {
    // Keyed on source.id, so recompositions with the same id reuse the view model even if
    // createViewModel is a new lambda, and a different id builds a fresh one.
    val viewModel = remember(source.id) { createViewModel() }
    // A constant false flow stands in when no callbacks are given, so collectAsState runs on every
    // composition either way.
    val enabledFlow = combineCallbacks?.enabled ?: noCombineEnabled
    val enabledState = enabledFlow.collectAsState()
    val previewsFlow = combineCallbacks?.states ?: noCombineStates
    val previewsState = previewsFlow.collectAsState()
    // Both conditions must hold, so with null callbacks combining stays off whatever the flow
    // holds.
    val combineEnabled = combineCallbacks != null && enabledState.value
    // combineEnabled being true means combineCallbacks is non-null, which the !! on onAction
    // relies on.
    val syncReviewMatching = if (combineEnabled) SyncReviewMatching(
            sourceId = source.id,
            platformName = source.displayName,
            states = previewsState.value,
            onAction = combineCallbacks!!.onAction,
        ) else null
    // Reloads the view model whenever list or mergeReport change by equality; recompositions with
    // equal values do not reload it.
    LaunchedEffect(list, mergeReport) {
        viewModel.setSnapshot(
            changes = list,
            report = mergeReport,
            sourceType = source.type,
            sourceId = source.id,
            source = source,
        )
    }
    val state = viewModel.state.collectAsState()
    // Rebuilt when undoneChanges, newlyIgnored or showHints change, so consumers of actionsLocal
    // see a new object. The actionsFor lambda still reads state.value at call time.
    val actions = remember(viewModel, state.value.undoneChanges, state.value.newlyIgnored, showHints) {
            SyncReviewActions(
                actionsFor = { change, track ->
                    SyncReviewRules.changeFlags(
                        undoneChanges = state.value.undoneChanges,
                        newlyIgnored = state.value.newlyIgnored,
                        change = change,
                        track = track,
                        showHints = showHints,
                    )
                },
                onUndo = viewModel::requestUndo,
                onKeep = viewModel::keepChange,
                onStopIgnoring = viewModel::stopIgnoring,
                onIgnore = viewModel::ignoreChange,
            )
        }
    CompositionLocalProvider(
        syncReviewMatchingLocal provides syncReviewMatching,
        SyncResolveUtils.actionsLocal provides actions,
        SyncReviewRules.showHints provides showHints,
    ) {
        SyncReviewContent(
                source = source,
                viewModel = viewModel,
                onDismiss = onDismiss,
                onConfirm = onConfirm,
                state = state,
            )
    }
    // The undo dialog appears only while the state carries a non-null confirmation. Its buttons
    // route straight back to the view model.
    val confirmation = state.value.undoConfirmation
    if (confirmation != null) {
        SyncReviewUndoConfirmationDialog(
            confirmation = confirmation,
            targetName = state.value.sourceDisplayName,
            onConfirm = viewModel::confirmUndo,
            onDismiss = viewModel::dismissUndo,
        )
    }
}
/**
 * Picks the layout from LocalShellChrome. Both paths wrap dismiss and confirm the same way:
 * clearReview before onDismiss, and markReviewed before reading syncSnapshot.
 */
@Composable
private fun SyncReviewContent(
    source: Source,
    viewModel: SyncMergeViewModel,
    onDismiss: () -> Unit,
    onConfirm: (SyncSnapshotView) -> Unit,
    state: State<MergeDialogUiState>,
) {
    val uiState = state.value
    // On the phone the review is the Sync tab's page, laid out by the review pager.
    if (LocalShellChrome.current == ShellChrome.Compact) {
        // Falls back to the source's own display name when the state's name is empty.
        val name = uiState.sourceDisplayName.ifEmpty { source.displayName }
        // The confirm action is enabled only when the state allows confirming and is not loading.
        CompactSyncReview(
            reviewChangesTitle(), reviewChangesFrom(name), uiState, name, resolveConflictsLabel(uiState.unresolvedConflicts),
            uiState.canConfirm && !uiState.isLoading, viewModel::togglePlaylistExpanded, viewModel::resolveConflict,
            onDismiss = { viewModel.clearReview(); onDismiss() }, onConfirm = { viewModel.markReviewed(); onConfirm(viewModel.syncSnapshot) },
        )
        // Returning here keeps the compact page and the dialog from both being shown.
        return
    }
    // Non-compact chrome gets the full dialog, which also wires filtering, enabling and opening
    // playlists or tracks on the platform.
    SyncReviewDialogContent.showDialog(
        source = source,
        uiState = uiState,
        selectFilter = viewModel::selectFilter,
        togglePlaylist = viewModel::togglePlaylistExpanded,
        onResolveConflict = viewModel::resolveConflict,
        onSetEnabled = viewModel::setMergeDialogEnabled,
        openInPlatform = viewModel::openPlaylistOnPlatform,
        onOpenTrackInPlatform = viewModel::openTrackOnPlatform,
        onDismiss = { viewModel.clearReview(); onDismiss() },
        onConfirm = { viewModel.markReviewed(); onConfirm(viewModel.syncSnapshot) },
    )
}

// Fallback flows used when no combine callbacks are supplied.
private val noCombineEnabled: StateFlow<Boolean> = MutableStateFlow(false)
/**
 * These are shared top-level instances, and nothing in this file writes to them, so they keep
 * their initial values.
 */
private val noCombineStates: StateFlow<Map<MatchKey, CombineState>> = MutableStateFlow(emptyMap())

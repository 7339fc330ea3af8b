/*
 * Renders the change review from the collected ChangeReviewViewModel state and picks one outcome:
 * nothing when there is no request, an empty dialog when no source is selected, a phone page
 * through CompactSyncReview, or the full SyncReviewDialogContent. The review callbacks are built
 * once per viewModel and tryToOpen pair. They are provided to descendants through composition
 * locals, along with the hint flag, so the list's leaves call back into the view model without
 * extra parameters. When a source is selected and the state carries an undo confirmation, a
 * confirmation dialog is layered on top. The top-level functions supply fixed English strings, and
 * the ChangeReviewDialog object exposes the empty dialog and its message as samples.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.tangle.platform.FeatureFlags
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleCallout
import com.velnoro.p3.ui.designsystem.components.TangleCalloutAppearance
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleChipSize
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.testtags.TestTags

/**
 * Shows the pending changes of the selected source for review, or an empty dialog when no source
 * is selected. The review actions are handed to the dialog's leaves through [LocalSyncReviewActions].
 */
@Composable
fun ChangeReviewDialog(viewModel: ChangeReviewViewModel, tryToOpen: Boolean = false) {
    // Each new UI state emitted by the view model recomposes this whole function, so every branch
    // below reads a consistent snapshot.
    val state by viewModel.uiState.collectAsState()
    // This return runs before remember. While there is no request, the remembered actions leave
    // the composition, and they are rebuilt when a request arrives.
    if (!state.hasRequest) return
    val source = state.selectedSource
    // Keyed on both viewModel and tryToOpen because previewUndo captures tryToOpen. Without that
    // key, a changed flag would keep calling previewUndo with the old value.
    val actions = remember(viewModel, tryToOpen) {
        SyncReviewActions(
            previewUndo = { playlist, track -> viewModel.previewUndo(playlist, track, tryToOpen) },
            requestUndo = viewModel::requestUndo,
            openTrack = { _, _ -> },
            restore = viewModel::stopIgnoring,
            ignore = viewModel::ignore,
            isIgnored = { it.isSettledChange },
            requestRemoteUndo = viewModel::requestUndoList,
        )
    }
    // The actions are remembered before this check, so switching between no source and a source
    // does not rebuild them.
    if (source == null) {
        ChangeReviewEmptyDialog(onClose = viewModel::close)
        return
    }
    val sourceName = source.displayName

    // Both locals are scoped to the review content only. The undo confirmation dialog below is
    // outside this block and does not see them.
    CompositionLocalProvider(
        SyncResolveUtils.actionsLocal provides actions,
        SyncReviewRules.showHints provides tryToOpen,
    ) {
        // On the phone (the Sync tab's Review changes) the review is the tab's page, laid out by the review pager.
        if (LocalShellChrome.current == ShellChrome.Compact) {
            // The arguments are positional, so their order must follow CompactSyncReview's
            // parameter list. The trailing lambda supplies the same ChangeReviewTop used by the
            // wide layout.
            CompactSyncReview(
                changeReviewTitle(), describeLastSync(sourceName), state.review, sourceName, state.syncButtonLabel, state.isSyncAvailable,
                viewModel::togglePlaylistExpanded, { _, _ -> }, viewModel::close, viewModel::sync,
            ) { ChangeReviewTop(state, onSelectTab = { viewModel.selectSource(it.source) }) }
        } else
        SyncReviewDialogContent(
            source = source,
            review = state.review,
            onSelectFilter = viewModel::selectFilter,
            onTogglePlaylist = viewModel::togglePlaylistExpanded,
            onSetTrackMatch = { _, _ -> },
            onSetBool = { },
            onSetTrackMatches = { _, _ -> },
            onSetTrackAlternatives = { _, _ -> },
            onClose = viewModel::close,
            onReview = viewModel::sync,
            chrome = SyncReviewChrome(
                title = changeReviewTitle(),
                showToolbar = viewModel.isFlagEnabled(FeatureFlags.CHANGE_REVIEW),
                subtitle = describeLastSync(sourceName),
                primaryLabel = state.syncButtonLabel,
                primaryEnabled = state.isSyncAvailable,
                showApplyLocally = false,
                primaryLeadingIcon = AppIcons.checkCircle(),
                reviewPrimary = false,
                showStatus = true,
                idleStatusText = if (state.isUpdating) {
                    // Shown while state.isUpdating is true, for example "Syncing…" during a
                    // running sync.
                    syncingStatus()
                } else {
                    // Otherwise the status reads "Ready to sync".
                    idleStatus()
                },
                reviewInProgress = state.isReviewNeeded,
            ),
            topContent = {
                ChangeReviewTop(state, onSelectTab = { viewModel.selectSource(it.source) })
            },
            headerSource = source,
            allDoneContent = if (state.allDone) { { ChangeReviewAllDone() } } else null,
        )
    }

    // Drawn after the provider block, so it appears over whichever layout was chosen. Confirming
    // hands the selection back to confirmUndo.
    state.undoConfirmation?.let { selection ->
        SyncReviewUndoConfirmationDialog(
            confirmation = selection,
            targetName = sourceName,
            onConfirm = { viewModel.confirmUndo(it) },
            onDismiss = viewModel::dismissUndo,
        )
    }
}

/**
 * The change-review dialog shown when no source is selected: the title header, a short message
 * and a Close button.
 */
@Composable
private fun ChangeReviewEmptyDialog(onClose: () -> Unit) {
    // Both dismissing the dialog and pressing the footer button call onClose, so there is one way
    // out.
    TangleDialog(
        header = TangleDialogHeader(title = changeReviewTitle()),
        onDismiss = onClose,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Close",
            onPrimary = onClose,
        ),
    ) {
        TangleText(text = changeReviewEmptyText())
    }
}

/**
 * The body above the list: the source tabs, shown only when there is more than one, and an
 * optional warning notice.
 */
@Composable
private fun ChangeReviewTop(
    state: ChangeReviewUiState,
    onSelectTab: (ChangeReviewSourceTab) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.space16, vertical = spacing.space8)
            .testTag("ui-shell:change-review"),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
    ) {
        // A single source gets no tab row. For example, one tab shows only the optional notice,
        // while two tabs show two chips.
        if (state.tabs.size > 1) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                verticalAlignment = Alignment.Top,
            ) {
                state.tabs.forEach { item ->
                    val selected = item.source == state.selectedSource
                    TangleChip(
                        label = item.tabLabel,
                        selected = selected,
                        onClick = { onSelectTab(item) },
                        size = TangleChipSize.Small,
                        testTag = TestTags.changeSource(item.sourceKey),
                    )
                }
            }
        }
        // When message is null, no callout is drawn and the column holds only the tabs, if any.
        state.message?.let { notice ->
            TangleCallout(text = notice, appearance = TangleCalloutAppearance.Warning)
        }
    }
}

/**
 * Passed as allDoneContent only when state.allDone is true. It shows a centred icon, a title and a
 * caption, spaced by the design system's space8 token.
 */
@Composable
private fun ChangeReviewAllDone() {
    Column(
        modifier = Modifier
            .padding(TangleDesignSystem.spacing.space16)
            .testTag("ui-shell:change-review:all-done"),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TangleIcon(
            icon = AppIcons.doneAll(),
            contentDescription = null,
            size = TangleIconSize.Icon32,
            tint = DesignColors.LightTheme.LightPrimary.tone6,
        )
        TangleText(
            text = changeReviewAllDoneTitle(),
            style = TangleDesignSystem.typography.body,
            color = DesignColors.Content.Neutral.primary,
        )
        TangleText(
            text = changeReviewAllDoneText(),
            style = TangleDesignSystem.typography.caption,
            color = DesignColors.Content.Neutral.secondary,
        )
    }
}

fun changeReviewTitle(): String = "Changes to sync"

/**
 * When canSyncHere is true, hasOtherComputer is ignored. For example, with canSyncHere false,
 * hasOtherComputer true and sourceName "Library", the result ends "sync them on another computer
 * with Library."
 */
fun changeReviewDescription(sourceName: String, canSyncHere: Boolean, hasOtherComputer: Boolean): String {
    if (canSyncHere) {
        return "Changes made in Tangle since the last sync with $sourceName. Undo a change, or sync to apply them."
    }
    return "Changes made in Tangle. Undo a change here, or sync them on " +
        (if (hasOtherComputer) "another computer" else "a computer") + " with $sourceName."
}

/**
 * Used as the subtitle in both layouts. For example, "Library" gives "Library at last sync".
 */
fun describeLastSync(sourceName: String): String = "$sourceName at last sync"

fun changeReviewEmptyText(): String = "No changes to sync."

fun changeReviewAllDoneTitle(): String = "Nothing to see here"

fun changeReviewAllDoneText(): String = "No changes are waiting to sync."

fun idleStatus(): String = "Ready to sync"

fun syncingStatus(): String = "Syncing\u2026"

/** The change review's samples (ChangeReviewDialogComposables): the dialog with no source, and its words. */
object ChangeReviewDialog {
    /**
     * Evaluated once, when the object is first initialized. It always equals the text shown by the
     * empty dialog.
     */
    val NO_CHANGES_MESSAGE: String = changeReviewEmptyText()

    @Composable
    fun Preview() {
        // The onClose callback does nothing, so the sample stays on screen when dismissed.
        ChangeReviewEmptyDialog(onClose = {})
    }
}

package com.velnoro.trackmatch.ui.shell.combine

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogInsetOptions
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import com.velnoro.app.ui.shell.dialogs.CombineListTrack
import com.velnoro.app.ui.shell.dialogs.withRemainingTracks
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionDetail
import com.velnoro.app.ui.shell.syncresolve.CompactCombinedListReview
import com.velnoro.app.ui.shell.syncresolve.toDialogItem

/**
 * Combined-list review modal for track matching. Computes the matches for the
 * suggestion's member lists once per suggestion and shows them either in the
 * compact review (compact shell chrome) or in a wide [TangleDialog] hosting
 * [CombineSuggestionDetail] at a fixed [ContentHeight].
 */
@Composable
internal fun CombinedListReviewDialog(
    ui: CombinedListReviewUi,
    callbacks: CombineReviewCallbacks?,
    computeCombineMatches: suspend (List<CombineListCandidate>) -> List<CombineListTrack>,
    onClose: () -> Unit,
) {
    val suggestion = ui.suggestion
    // Dialog items for the suggestion's member lists, shared by both layouts.
    val lists = remember(suggestion) { suggestion.lists.map { it.toDialogItem() } }
    // Matches and loading flag are reset whenever the suggestion id changes.
    val matches = remember(suggestion.id) { mutableStateOf<List<CombineListTrack>>(emptyList()) }
    // Starts true so that both layouts show loading before the first result arrives.
    val isLoading = remember(suggestion.id) { mutableStateOf(true) }

    // Match session for the link group, shared by both layouts.
    val matching = rememberCombineReviewMatching(callbacks = callbacks, title = combinedKey(ui.linkGroupId), candidates = lists)

    // Keyed on the suggestion id, not the suggestion, so a new suggestion object with the same id
    // reuses the current matches and starts no recomputation. A change of id cancels the running
    // computation and starts a new one.
    LaunchedEffect(suggestion.id) {
        // Uses the lists captured when this effect started. If the suggestion changes but keeps
        // its id, these can differ from the lists used for display.
        val result = computeCombineMatches(lists)
        matches.value = result
        // Cleared only after the computation returns. If it throws, or the suggestion id changes
        // first and cancels the effect, the flag stays true for that id.
        isLoading.value = false
    }

    // The layout is chosen from the current shell chrome on each recomposition. Both branches read
    // the same state and matching session, so switching layout keeps the loaded matches.
    if (ShellChromeLocals.current == ShellChrome.Compact) {
        CompactCombinedListReview(
            suggestion = suggestion,
            tracks = withRemainingTracks(matches.value, lists, matching),
            loading = isLoading.value,
            matching = matching,
            onDone = onClose,
        )
    } else {
        TangleDialog(
            header = TangleDialogHeader(title = "Track matching", showDismissControl = true),
            onDismiss = onClose,
            modifier = Modifier.testTag("combine-combined-list-review"),
            width = TangleDialogWidth.Wide,
            bodyMode = TangleDialogBodyMode.Inset,
            // No inset padding and no promoted scroll; the detail owns scrolling.
            insets = TangleDialogInsetOptions(
                contentPadding = PaddingValues(0.dp),
                promoteOverflowToScroll = false,
            ),
            footer = TangleDialogFooter(
                primaryLabel = "Done",
                onPrimary = onClose,
            ),
        ) {
            // Fixed height keeps the footer anchored below the body.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ContentHeight)
                    .padding(horizontal = TangleDesignSystem.spacing.contentHorizontal, vertical = 0.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Rebuilt on every recomposition of this box. A set drops duplicate ids, so
                // listIds can be smaller than suggestion.lists.
                val listIds = suggestion.lists.mapTo(mutableSetOf()) { it.id }
                CombineSuggestionDetail(
                    suggestion = suggestion,
                    listIds = listIds,
                    onQueryChange = { /* no-op */ },
                    matches = withRemainingTracks(matches.value, lists, matching),
                    isLoading = isLoading.value,
                    onAcceptAll = { /* no-op */ },
                    onCancel = { /* no-op */ },
                    onRetry = { /* no-op */ },
                    matching = matching,
                    expanded = true,
                )
            }
        }
    }
}

/**
 * The body always takes this height, whatever the number of matches. The detail has to scroll
 * within it, since overflow is not promoted to dialog scroll.
 */
private val ContentHeight = 520.dp

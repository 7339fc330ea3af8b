package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.CompactListPendingSync
import com.velnoro.app.ui.shell.dialogs.TagListSupport
import com.velnoro.app.ui.shell.sidebar.SidebarScopeResolver
import com.velnoro.app.ui.shell.sidebar.SidebarState

/**
 * Copy and targets of the pending-deletion prompt for one item.
 */
data class CompactPendingDeletionPrompt(
    val itemId: String,
    val title: String,
    val body: String,
    val syncSourceItemId: String?,
)

/** Callback that undoes the pending deletion of the given item id. */
val LocalStringCallback: ProvidableCompositionLocal<(String) -> Unit> =
    staticCompositionLocalOf<(String) -> Unit> { {} }

/**
 * Builds the pending-deletion prompt for [destinationItemId].
 *
 * Returns `null` when the item cannot be resolved from [summaryState] or is not
 * pending deletion. [sourceSummaryId] is kept as the prompt's sync source only
 * when [canSync] accepts it.
 */
internal fun buildPendingDeletionPrompt(
    summaryState: SidebarState,
    destinationItemId: String,
    sourceSummaryId: String?,
    canSync: (String) -> Boolean,
): CompactPendingDeletionPrompt? {
    val item = SidebarScopeResolver.resolveSavedFilter(summaryState, destinationItemId) ?: return null
    // Items with any other pending-sync value, or none, get no prompt.
    if (pendingSync(item) != CompactListPendingSync.Deletion) return null
    // Lowercased so the kind reads mid-sentence, e.g. "Playlist" becomes "playlist".
    val kind = item.kindLabel.lowercase()
    val title = "“${item.name}” will be deleted"
    val body = "You deleted this $kind in Tangle. It’s deleted from ${item.sourceName} the next time you sync ${item.sourceName}."
    // A source the sync check rejects is dropped, so the prompt falls back to the Undo/Close
    // footer instead of offering a sync it cannot run.
    val syncSourceItemId = sourceSummaryId?.takeIf { canSync(it) }
    return CompactPendingDeletionPrompt(
        itemId = destinationItemId,
        title = title,
        body = body,
        syncSourceItemId = syncSourceItemId,
    )
}

/**
 * Returns true when [summaryState] is ready and contains [itemId].
 */
private fun canUndo(
    summaryState: SidebarState,
    itemId: String,
): Boolean {
    // Any state other than Ready counts as not containing the item, so no sync is offered while
    // loading.
    val ready = summaryState as? SidebarState.Ready
    return ready?.containsItem(itemId) ?: false
}

/**
 * Pending-deletion review dialog ("<title> will be deleted") shown over a
 * compact-mode destination.
 *
 * When the item has a sync source the footer offers "Sync now" / "Undo deletion",
 * otherwise "Undo deletion" / "Close". Once dismissed, the dialog stays hidden
 * until [destination] changes.
 */
@Composable
internal fun CompactPendingDeletionPromptHost(
    destination: CompactDestination.Tracks?,
    compactMode: Boolean,
    summaryState: SidebarState,
    tags: List<Tag>,
    onSync: (sourceSummaryId: String, itemId: String) -> Unit,
) {
    // Keyed on destination, so a new destination starts undismissed while the same one stays
    // hidden across recompositions.
    var dismissed by remember(destination) { mutableStateOf(false) }

    if (destination == null || !compactMode || dismissed) return

    // Source key of the destination's tag; null when the tag or its source is missing.
    val itemId = destination.itemId
    // Recomputed only when the item id or tag list changes; stays null when the tag or its source
    // is missing.
    val sourceSummaryId: String? = remember(itemId, tags) {
        val tag = TagListSupport.findTag(destination.itemId, tags)
        tag?.source?.source?.let { TrackListFactory.sourceKey(it) }
    }
    // Remembered per summaryState so the check always reads the current state and is rebuilt only
    // when that state changes.
    val isPending: (String) -> Boolean = remember(summaryState) {
        { id -> canUndo(summaryState, id) }
    }
    // Returns null when the item is missing or not pending deletion, and then nothing is shown.
    val promptState = buildPendingDeletionPrompt(
        summaryState = summaryState,
        destinationItemId = destination.itemId,
        sourceSummaryId = sourceSummaryId,
        canSync = isPending,
    ) ?: return

    // The default provider is a no-op, so undo does nothing unless a host provides this local.
    val undoDeletionLabel = LocalStringCallback.current
    // Every footer action sets this before its own work, so the dialog never reappears for the
    // same destination after a choice.
    val dismiss = { dismissed = true }
    val syncSourceItemId = promptState.syncSourceItemId

    TangleDialog(
        header = TangleDialogHeader(
            title = promptState.title,
            subtitle = promptState.body,
        ),
        onDismiss = dismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.None,
        modifier = Modifier.testTag("compact-pending-deletion"),
        footer = if (syncSourceItemId != null) {
            // Undo is the dismiss action here, so outside taps go to onDismiss of the dialog, not
            // to undo.
            TangleDialogFooter(
                primaryLabel = "Sync now",
                onPrimary = {
                    dismiss()
                    onSync(syncSourceItemId, promptState.itemId)
                },
                dismissLabel = "Undo deletion",
                onDismiss = {
                    dismiss()
                    undoDeletionLabel(promptState.itemId)
                },
                primaryModifier = Modifier.testTag("compact-pending-deletion:sync-now"),
                dismissModifier = Modifier.testTag("compact-pending-deletion:undo"),
            )
        } else {
            TangleDialogFooter(
                primaryLabel = "Undo deletion",
                onPrimary = {
                    dismiss()
                    undoDeletionLabel(promptState.itemId)
                },
                dismissLabel = "Close",
                onDismiss = dismiss,
                primaryModifier = Modifier.testTag("compact-pending-deletion:undo"),
            )
        },
    )
}

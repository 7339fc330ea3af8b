package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.app.ui.shell.dialogs.findTag
import com.velnoro.playlist.ui.shell.sharedplaylist.LocalSharedListController

/**
 * Composition local holding the [PendingActionState] with the pending list-delete request.
 */
val deleteStateLocal: ProvidableCompositionLocal<PendingActionState> =
  staticCompositionLocalOf { PendingActionState() }

/**
 * Confirmation dialog for deleting a list. A non-null [subtitle] replaces the default
 * removal message built from [listType] and [tag].
 */
@Composable
fun ListDeleteConfirmationDialog(
  name: String,
  listType: String,
  onDismiss: () -> Unit,
  onConfirm: () -> Unit,
  tag: Tag?,
  subtitle: String? = null,
) {
  val body = subtitle ?: removalMessage(listType, tag)
  TangleDialog(
    header =
      TangleDialogHeader(
        title = "Delete “$name”?",
        subtitle = body,
      ),
    onDismiss = onDismiss,
    modifier = Modifier.testTag("ui-shell:list-delete-dialog"),
    width = TangleDialogWidth.Compact,
    bodyMode = TangleDialogBodyMode.None,
    footer =
      TangleDialogFooter(
        primaryLabel = "Delete $listType",
        onPrimary = onConfirm,
        primaryDestructive = true,
        dismissLabel = "Cancel",
        onDismiss = onDismiss,
        primaryModifier = Modifier.testTag("ui-shell:list-delete-dialog:delete"),
        dismissModifier = Modifier.testTag("ui-shell:list-delete-dialog:cancel"),
      ),
  )
}

/**
 * Shows [ListDeleteConfirmationDialog] for the pending request in [deleteStateLocal],
 * resolving its tag from [tags]. Confirming passes the item id to [onConfirm] and clears
 * the request; dismissing only clears it.
 */
@Composable
fun ListDeleteConfirmationHost(tags: List<Tag>, onConfirm: (itemId: String) -> Unit) {
  val state = deleteStateLocal.current
  val sharedListController = LocalSharedListController.current
  val request = state.pending
  if (request != null) {
    // Keyed on itemId and tags so the lookup reruns when the request or the tag list changes.
    val tag = remember(request.itemId, tags) { findTag(request.itemId, tags) }
    ListDeleteConfirmationDialog(
      name = request.name,
      listType = request.listType,
      onDismiss = state::clear,
      onConfirm = {
        onConfirm(request.itemId)
        state.clear()
      },
      tag = tag,
      subtitle = sharedListController?.confirmationMessage(tag),
    )
  }
}

fun removalMessage(listType: String, tag: Tag?): String {
  // A null tag yields the short message with no sync source mentioned.
  val syncSourceName = tag?.let { syncSourceName(it) }
  return if (syncSourceName != null) {
    "This $listType will be removed from Tangle now and from $syncSourceName the next time you " +
      "sync $syncSourceName."
  } else {
    "This $listType will be removed from Tangle now."
  }
}

/** Name of the source the tag is also deleted from on its next sync, or null if there is none. */
private fun syncSourceName(tag: Tag): String? {
  val source = tag.source
  return when {
    // Checks run in order: a tag still pending creation is excluded before its source is
    // inspected.
    source is TagSource.PendingCreation -> null
    // Tags whose source is Tangle itself have no separate source to delete from on sync.
    source.source is Source.Tangle -> null
    // Only sources that allow deleting at source are named in the message.
    !tag.capabilities.canDeleteAtSource -> null
    else -> source.source.displayName
  }
}

/** Confirmation dialog for undoing the creation of a list. */
@Composable
fun UndoCreationConfirmationDialog(name: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
  TangleDialog(
    header =
      TangleDialogHeader(
        title = "Undo this change?",
        subtitle = listRemovalMessage(name),
      ),
    onDismiss = onDismiss,
    width = TangleDialogWidth.Compact,
    bodyMode = TangleDialogBodyMode.None,
    footer =
      TangleDialogFooter(
        primaryLabel = "Undo creation",
        onPrimary = onConfirm,
        primaryDestructive = true,
        dismissLabel = "Cancel",
        onDismiss = onDismiss,
      ),
  )
}

fun listRemovalMessage(name: String): String =
  "“$name” will be removed from Tangle. Tracks that are only in this list are removed."

/*
 * Undoes a tag creation that is still pending. It resolves the key to a tag and rechecks the
 * stored copy. It then records a null change for that tag, asks the repository to discard the
 * creation, and removes the entry again if the discard fails.
 */
package com.velnoro.app.ui.shell.sidebar

import arrow.core.Either
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.app.ui.shell.dialogs.findTag
import kotlinx.coroutines.flow.update

internal class TagCreationUndoAction(
  private val key: String,
  private val controller: ShellSidebarController,
  private val onComplete: () -> Unit,
) {
  suspend fun runSuspend() {
    // A key that parses as a linked-list key ends the action without any change.
    if (SidebarScopeResolver.parseLinkedListKey(key) != null) return
    val originalTag = findTag(key, controller.tags.value) ?: return
    if (originalTag.source !is TagSource.PendingCreation) return

    val repository = controller.tagRepository
    val pendingTag =
      repository.getTag(originalTag.source.id, originalTag.source.source) ?: return
    // Both the stored copy's pending state and pendingTagCheck must hold; otherwise nothing
    // changes.
    if (pendingTag.source !is TagSource.PendingCreation || !controller.pendingTagCheck(pendingTag)) return

    val tagKey = TagKeys.keyOf(pendingTag)
    controller.changedTags.update { pending -> pending + (tagKey to null) }
    when (repository.discardPendingCreation(pendingTag)) {
      is Either.Left -> {
        // This rolls back the entry added before the discard, so a failed discard leaves
        // changedTags as it was.
        controller.changedTags.update { pending -> pending - tagKey }
        controller.showUndoError(
          errorKey = "list-creation-undo-failed",
          label = "Couldn’t undo the creation",
          retry = { showUndoFailure(controller, key, onComplete) },
        )
      }
      is Either.Right -> {
        controller.report("list-creation-undo-failed")
        onComplete()
      }
    }
  }

  private fun showUndoFailure(
    controller: ShellSidebarController,
    key: String,
    onComplete: () -> Unit,
  ) {
    controller.scheduleUndo(key, onComplete)
  }
}

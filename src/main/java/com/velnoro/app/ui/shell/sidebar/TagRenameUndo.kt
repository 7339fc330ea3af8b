package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.tagKey
import com.velnoro.app.ui.shell.dialogs.findTag
import kotlinx.coroutines.flow.update

/**
 * Restore a tag's pre-rename name. Only reverses a [TagSource.PendingRename] that recorded a
 * non-blank previous name; a linked-list key is a no-op. Never deletes anything.
 *
 * Optimistic: the tag is put into [changedTags] with the restored name before the repository
 * updates it. If the update fails, the optimistic entry is removed again and "Couldn't undo the
 * rename" is shown with an action that calls [retryTagRenameUndo]. On success
 * "list-rename-undo-failed" is reported.
 */
internal suspend fun ShellSidebarController.undoTagRename(key: String) {
    // Linked-list keys are a no-op.
    if (SidebarScopeResolver.parseLinkedListKey(key) != null) return
    val tag = findTag(key, tags.value) ?: return
    val listPend = tag.source as? TagSource.PendingRename ?: return // not pending rename
    // A blank or null previous name gives nothing to restore, so no optimistic change is made.
    if (listPend.previousName.isNullOrBlank()) return
    // Re-read the tag from the repository and check it again.
    val freshTag = tagRepository.getTag(tag.source.id, tag.source.source) ?: return
    val pend = freshTag.source as? TagSource.PendingRename ?: return // not pending rename
    val previous = pend.previousName
    if (previous.isNullOrBlank()) return
    // Restore the pre-rename name and flip back to Active.
    val updated = freshTag.copy(
        source = TagSource.Active(pend.source, pend.id, pend.metadata),
        label = previous,
    )

    // The key is taken from the fresh tag so the rollback below removes exactly the entry written
    // here.
    val freshKey = tagKey(freshTag)
    changedTags.update { it + (freshKey to updated) }

    val result = tagRepository.updateTag(updated)
    if (result.isLeft()) {
        // ROLL BACK: the undo didn't persist, so drop the optimistic entry.
        changedTags.update { it - freshKey }
        // The retry action gets the original key, not the fresh one.
        showUndoError("list-rename-undo-failed", "Couldn\u2019t undo the rename") { retryTagRenameUndo(key) }
    } else {
        report("list-rename-undo-failed")
    }
}

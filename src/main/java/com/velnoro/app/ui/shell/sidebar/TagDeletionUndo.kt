package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.tagKey
import com.velnoro.app.ui.shell.dialogs.findTag
import kotlinx.coroutines.flow.update

/**
 * Restore a tag previously marked [TagSource.PendingDeletion] to [TagSource.Active].
 *
 * Optimistic: the restored tag is put into [changedTags] as Active before the repository restores
 * it. If the restore fails, the optimistic entry is removed again and "Couldn't undo the deletion"
 * is shown with an action that calls [reloadTags]. On success "list-deletion-undo-failed" is
 * reported. Never deletes anything.
 */
internal suspend fun ShellSidebarController.undoTagDeletion(key: String) {
    // Resolve the tag by key; only a pending deletion can be restored.
    val tag = findTag(key, tags.value) ?: return
    // Any other source state returns without touching the map or the repository.
    val pend = tag.source as? TagSource.PendingDeletion ?: return // not pending deletion

    val tagKey = tagKey(tag)
    // The Active source reuses the pending one's source, id and metadata, so the restored entry
    // keeps its identity.
    val restored = tag.copy(source = TagSource.Active(pend.source, pend.id, pend.metadata))
    // The map entry goes in before the repository call, so the tag shows as Active while the
    // restore is in flight.
    changedTags.update { it + (tagKey to restored) }

    val result = tagRepository.restoreTag(tag)
    if (result.isLeft()) {
        // ROLL BACK: the undo didn't persist, so drop the optimistic entry.
        changedTags.update { it - tagKey }
        showUndoError("list-deletion-undo-failed", "Couldn\u2019t undo the deletion") { reloadTags(key) }
    } else {
        report("list-deletion-undo-failed")
    }
}

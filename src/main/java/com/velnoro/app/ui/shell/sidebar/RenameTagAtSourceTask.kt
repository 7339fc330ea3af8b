/*
 * Renames a tag at its source through the controller's rename use case. It does nothing for
 * linked-list keys, for keys with no matching tag, or for tags whose capabilities forbid renaming
 * at the source. Any exception from renameTag is caught and dropped.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.components.tagdetails.TagRenameUseCase
import com.velnoro.app.ui.shell.dialogs.findTag

internal class RenameTagAtSourceTask(
    private val controller: ShellSidebarController,
    private val tagKey: String,
    private val label: String,
) {
    suspend fun renameTagAtSource() {
        if (SidebarScopeResolver.parseLinkedListKey(tagKey) != null) return
        val tag = findTag(tagKey, controller.tags.value) ?: return
        if (!tag.capabilities.canRenameAtSource) return
        runCatching { controller.tagRenameUseCase.renameTag(tag, label) }
    }
}

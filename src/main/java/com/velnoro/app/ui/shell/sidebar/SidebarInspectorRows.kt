package com.velnoro.app.ui.shell.sidebar

import com.velnoro.app.ui.shell.dialogs.findTag
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTagStatus
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel

private fun buildSidebarRow(
    item: SidebarUiModel.SidebarItem.DropItem,
    tags: List<Tag>
): ShellSourceInspectorItem {
    val tagKey = findTag(item.id, tags)
    // Tags that are not found show as Normal.
    val tagStatus = tagKey?.source?.let(::toTagStatus)
    return ShellSourceInspectorItem(item.id, item.label, tagStatus ?: TangleCollectionTagStatus.Normal)
}

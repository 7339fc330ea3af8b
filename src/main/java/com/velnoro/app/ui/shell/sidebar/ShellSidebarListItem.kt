/*
 * A data row for one sidebar list entry. metricItemId defaults to the entry's own id, and every
 * flag starts false. So an item reads its own metrics unless it is given another key.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.ListIconKey
import com.velnoro.music.ui.designsystem.icons.SourceKind

data class ShellSidebarListItem(
    val id: String,
    val label: String,
    val metricItemId: String = id,
    val sources: List<SourceKind> = emptyList(),
    val kind: ShellSidebarListItemKind = ShellSidebarListItemKind.Other,
    val iconKey: ListIconKey? = null,
    val isLinked: Boolean = false,
    val pending: Boolean = false,
    val canAcceptTrackDrop: Boolean = false,
    val canSync: Boolean = false,
    val isSyncing: Boolean = false,
)

package com.velnoro.player.ui.shell.compact

/**
 * Screen-level model of the actions available for a folder source row.
 */
data class FolderActionsUiModel(
    val folderId: Long,
    val folderName: String,
    val canOpenFolder: Boolean,
    val canSync: Boolean,
    val isSyncing: Boolean,
    val canEdit: Boolean,
    val canRemove: Boolean,
    val liveSync: Boolean?,
)

package com.velnoro.player.ui.shell.compact

import com.velnoro.app.ui.screens.sources.FileSourceRowUi
import com.velnoro.app.ui.screens.sources.needsRefresh

/**
 * Pure [FileSourceRowUi] --> [FolderActionsUiModel] mapping. Editing needs
 * [writable] and no sync in progress; removal needs [writable] and [needsRefresh].
 */
internal fun toFolderActions(
    source: FileSourceRowUi,
    canOpen: Boolean,
    writable: Boolean,
): FolderActionsUiModel = FolderActionsUiModel(
    folderId = source.id,
    folderName = source.name,
    canOpenFolder = canOpen,
    canSync = source.canSync,
    isSyncing = source.isSyncing,
    canEdit = writable && !source.isSyncing,
    canRemove = writable && source.needsRefresh,
    liveSync = source.liveSync,
)

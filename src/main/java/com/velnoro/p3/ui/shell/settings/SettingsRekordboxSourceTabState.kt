package com.velnoro.p3.ui.shell.settings

import com.velnoro.p3.data.file.FileMetadata
import com.velnoro.p3.data.file.FileSelection
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.platform.rekordbox.DeckStatus
import com.velnoro.p3.platform.sync.SyncState

/** All data the Rekordbox source tab needs from the screen. */
data class SettingsRekordboxSourceTabState(
    val source: Source.Rekordbox?,
    val isConnected: Boolean,
    val libraryPath: String,
    val isLibraryPlaceholder: Boolean,
    val libraryPathError: String?,
    val lists: List<Tag>,
    val extraLists: List<Tag>,
    val isLoading: Boolean,
    /** Import (incoming stats). */
    val syncSnapshot: FileMetadata?,
    /** Export (outgoing stats). */
    val lastSync: FileSelection?,
    val syncState: SyncState?,
    val isBusy: Boolean,
    val backupName: String?,
    val backupFlag: Boolean,
    val deckStatus: DeckStatus?,
)

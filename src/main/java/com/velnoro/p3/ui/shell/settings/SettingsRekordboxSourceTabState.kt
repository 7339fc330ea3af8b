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
    val sourceConfigured: Boolean,
    val libraryPathDisplay: String,
    val isLibraryPlaceholder: Boolean,
    val libraryPathErrorText: String?,
    val playlists: List<Tag>,
    val myTags: List<Tag>,
    val isLoadingTags: Boolean,
    /** Import (incoming stats). */
    val syncFromStats: FileMetadata?,
    /** Export (outgoing stats). */
    val syncToStats: FileSelection?,
    val syncState: SyncState?,
    val isProcessing: Boolean,
    val backupCreatedLabel: String?,
    val isBackupBusy: Boolean,
    val liveWrite: DeckStatus?,
)

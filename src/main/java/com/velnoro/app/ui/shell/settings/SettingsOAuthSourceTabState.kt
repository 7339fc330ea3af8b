/*
 * Holds auth, sync, tag and user data plus two busy flags as one immutable value that compares
 * equal field by field.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.data.file.FileMetadata
import com.velnoro.p3.data.file.FileSelection
import com.velnoro.p3.domain.core.Tag
import com.velnoro.tangle.platform.AuthState
import com.velnoro.p3.platform.sync.SyncState

/**
 * Four of the fields are nullable, so readers must handle each being absent.
 */
data class SettingsOAuthSourceTabState(
    val authState: AuthState,
    val syncState: SyncState?,
    val tags: List<Tag>,
    val username: String?,
    val syncFromStats: FileMetadata?,
    val syncToStats: FileSelection?,
    val isLoadingTags: Boolean,
    val isProcessing: Boolean
)
